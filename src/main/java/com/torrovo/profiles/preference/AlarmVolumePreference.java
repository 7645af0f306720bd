/*
 * Volume preference for the alarm stream. The view creates a ValueHolder, which passes its key and
 * title resource to VolumeState, then sets streamType to STREAM_ALARM and stores the given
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

public class AlarmVolumePreference extends VolumePreference {
	public AlarmVolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final VolumeState createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends VolumeState {
	public ValueHolder(Context context) {
		// Delegates with null preferences; only the two-argument constructor passes a settings
		// object through.
		this("alarm_volume", context, null);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this("alarm_volume", context, settings);
	}

	private ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, R.string.alarm_volume_title);

		streamType = AudioManager.STREAM_ALARM;
		this.preferences = settings;
	}
}
}
