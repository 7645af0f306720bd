package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.VolumeState;

import com.torrovo.profiles.R;

/**
 * Volume state stored under the key "alarm_volume" and applied to STREAM_ALARM.
 */
public class AlarmVolumePreference$ValueHolder extends VolumeState {
	public AlarmVolumePreference$ValueHolder(Context context) {
		this("alarm_volume", context, null);
	}

	public AlarmVolumePreference$ValueHolder(Context context, SharedPreferences settings) {
		this("alarm_volume", context, settings);
	}

	/**
	 * Both public constructors end here; settings may be null, as the single-argument constructor
	 * passes it.
	 */
	private AlarmVolumePreference$ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, R.string.alarm_volume_title);

		streamType = AudioManager.STREAM_ALARM;
		this.preferences = settings;
	}
}
