/*
 * A silent-mode check box for SDK versions below 8. The holder reports checked whenever the ringer
 * is not in normal mode, and apply switches between normal and a quiet mode. Whether quiet means
 * vibrate or silent depends on the ringer vibrate setting read at the moment apply runs.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

/**
 * Silent mode check box for versions below 8.
 */
public class SilentModePreferenceOS15 extends CheckBoxPreference {
	public SilentModePreferenceOS15(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

	/**
	 * Stored under "silent", shared with the other silent mode holder; checked means the ringer
	 * is not in normal mode.
	 */
	public static class ValueHolder extends BooleanPreference {
		private final AudioManager audioManager;

		public ValueHolder(Context context) {
			this(context, null);
		}

		public ValueHolder(Context context, SharedPreferences settings) {
			super("silent", context, settings, R.string.silent_mode_title);
			// Fetched once per holder and reused by setValue and apply.
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		/**
		 * The argument is ignored; the value is read from the ringer mode.
		 */
		@Override
		public final void setValue(Object value) {
			// Both the vibrate and the silent ringer modes count as checked.
			checked = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
		}

		@Override
		public final boolean isAvailable() {
			// The OS22 holder claims the opposite range, so exactly one of the two silent holders
			// is available on any device.
			return Environment2.sdkVersion < 8;
		}

		/**
		 * A silent ringer vibrates when the ringer vibrate setting is not OFF.
		 */
		@Override
		protected final void apply() {
			if (!checked) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			} else {
				// Example: a ringer vibrate setting of ON or ONLY_SILENT gives vibrate mode, and
				// OFF gives silent mode.
				audioManager.setRingerMode(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) != AudioManager.VIBRATE_SETTING_OFF
						? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT);
			}
		}
	}
}
