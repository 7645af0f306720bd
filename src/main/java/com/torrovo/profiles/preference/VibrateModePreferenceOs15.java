/*
 * A ringer vibration check box for SDK versions below 8. It builds on the base vibrate holder with
 * the key "vibrate" and VIBRATE_TYPE_RINGER, and adds only the version check.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.BooleanPreference;
import android.util.AttributeSet;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

/**
 * Check box for ringer vibration, for versions below 8; VibrateModePreferenceOs22 takes over from 8.
 */
public class VibrateModePreferenceOs15 extends VibrateModePreference {
	public VibrateModePreferenceOs15(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

	/**
	 * Stored under "vibrate"; switches the ringer vibrate setting on or off.
	 */
	public static class ValueHolder extends VibrateModePreference.ValueHolder {
		public ValueHolder(Context context) {
			this(context, null);
		}

		public ValueHolder(Context context, SharedPreferences settings) {
			// The OS15 silent holder reads this same ringer vibrate type when it chooses between
			// vibrate and silent, so the two settings interact.
			super("vibrate", context, settings, AudioManager.VIBRATE_TYPE_RINGER, R.string.call_vibrate_title);
		}

		@Override
		public final boolean isAvailable() {
			// Returns false from SDK 8 on, where this holder is not offered.
			return Environment2.sdkVersion < 8;
		}
	}
}
