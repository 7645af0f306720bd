package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.VolumeState;

import com.torrovo.profiles.R;

/**
 * Volume state stored under the key "media_volume" and applied to STREAM_MUSIC.
 */
public class MediaVolumePreference$ValueHolder extends VolumeState {
	public MediaVolumePreference$ValueHolder(Context context) {
		this("media_volume", context, null);
	}

	public MediaVolumePreference$ValueHolder(Context context, SharedPreferences settings) {
		this("media_volume", context, settings);
	}

	/**
	 * Both public constructors end here; settings may be null, as the single-argument constructor
	 * passes it.
	 */
	private MediaVolumePreference$ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, R.string.media_volume_title);

		streamType = AudioManager.STREAM_MUSIC;
		this.preferences = settings;
	}
}
