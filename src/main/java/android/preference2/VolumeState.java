/*
 * Holds a volume level for one audio stream: setValue samples the device's current level, apply
 * and persist push the held level to the stream, and save and restore move it through shared
 * preferences under the base or "base.sub" key.
 */
package android.preference2;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * The volume of one audio stream, stored under the base key, or under "base.sub" when a sub key
 * is given.
 */
public class VolumeState extends BasePreference {

	public int streamType;
	public int volume;
	protected AudioManager audioManager;
	protected CharSequence title;

	/**
	 * Subclasses set the stream type after this.
	 */
	public VolumeState(String baseKey, Context context, int titleRes) {
		super(baseKey, context);
		title = context.getString(titleRes);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Takes the audio manager from the caller, has a null base key and leaves the title null.
	 */
	public VolumeState(Context context, AudioManager audioManager, int streamType) {
		super(null, context);
		this.audioManager = audioManager;
		this.streamType = streamType;
	}

	/**
	 * The argument is ignored: the value is the stream's current volume.
	 */
	@Override
	public void setValue(Object newValue) {
		volume = audioManager.getStreamVolume(streamType);
	}

	@Override
	protected void apply() {
		persist();
	}

	/**
	 * Sets the stream to the held volume now.
	 */
	public void persist() {
		// Flags 0: the level changes without showing the volume UI.
		audioManager.setStreamVolume(streamType, volume, 0);
	}

	@Override
	public StringBuffer appendSummary(StringBuffer sb) {
		return sb.append(title).append(':').append(volume);
	}

	@Override
	public void save(SharedPreferences.Editor editor, String key) {
		super.save(editor, key);
		editor.putInt(key != null ? baseKey + '.' + key : baseKey, volume);
	}

	@Override
	public boolean restore(String key) {
		final boolean restored = super.restore(key);
		final String localKey = key != null ? baseKey + '.' + key : baseKey;
		// A missing key gives 0 and the method returns false; the superclass result must also be
		// true.
		volume = preferences.getInt(localKey, 0);
		return restored && preferences.contains(localKey);
	}
}
