/*
 * Volume preference for the music stream. The view creates a ValueHolder, which hands its key and
 * title resource to VolumeState, then sets streamType to STREAM_MUSIC and stores the given
 * preferences.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.VolumePreference;
import android.preference2.VolumeState;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import android.media.AudioManager;
import com.torrovo.profiles.R;

public class MediaVolumePreference extends VolumePreference {
	public MediaVolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final VolumeState createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends VolumeState {
	public ValueHolder(Context context) {
		// Leaves preferences null; the two-argument form stores the settings it receives.
		this("media_volume", context, null);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this("media_volume", context, settings);
	}

	private ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, R.string.media_volume_title);

		streamType = AudioManager.STREAM_MUSIC;
		this.preferences = settings;
	}
}
}
