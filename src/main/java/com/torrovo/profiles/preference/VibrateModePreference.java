/*
 * Shared base for check boxes that each control one AudioManager vibrate type. A subclass supplies
 * a holder built with its key, vibrate type and title. That holder reads the type's setting into
 * checked and writes ON or OFF back.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Base of the check boxes that switch one AudioManager vibrate type on or off.
 */
public abstract class VibrateModePreference extends CheckBoxPreference {
	public VibrateModePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Redeclared abstract so that every subclass must build its own holder.
	 */
	@Override
	protected abstract BooleanPreference createValueHolder();

	/**
	 * Checked is the vibrate setting of vibrateType being anything but OFF.
	 */
	public static class ValueHolder extends BooleanPreference {
		private final AudioManager audioManager;
		private final int vibrateType;

		/**
		 * vibrateType is an AudioManager VIBRATE_TYPE constant, passed straight to
		 * getVibrateSetting and setVibrateSetting.
		 */
		protected ValueHolder(String key, Context context, SharedPreferences settings, int vibrateType, int titleRes) {
			super(key, context, settings, titleRes);
			this.vibrateType = vibrateType;
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		/**
		 * The argument is ignored; the value is read from AudioManager.
		 */
		@Override
		public final void setValue(Object value) {
			// ONLY_SILENT also counts as checked, so reading and then applying turns ONLY_SILENT
			// into ON.
			checked = audioManager.getVibrateSetting(vibrateType) != AudioManager.VIBRATE_SETTING_OFF;
		}

		@Override
		protected final void apply() {
			audioManager.setVibrateSetting(vibrateType, checked ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
		}
	}
}
