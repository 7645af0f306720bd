/*
 * The SDK 8 and later counterpart of the OS15 silent-mode check box, and it shares the same key.
 * Checked still means the ringer is not normal. On apply, the quiet mode is chosen from the system
 * setting vibrate_in_silent rather than from the ringer vibrate setting.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

/**
 * Silent mode check box for version 8 and later.
 */
public class SilentModePreferenceOS22 extends CheckBoxPreference {
	public SilentModePreferenceOS22(Context context, AttributeSet attrs) {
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
			// Fetched once per holder and shared by setValue and apply.
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		/**
		 * The argument is ignored; the value is read from the ringer mode.
		 */
		@Override
		public final void setValue(Object value) {
			// Vibrate and silent both read as checked, so applying checked may restore vibrate
			// rather than the silent mode that was read.
			checked = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
		}

		@Override
		public final boolean isAvailable() {
			// The split at SDK 8 is the mirror of the OS15 holder, so the two are never available
			// together.
			return Environment2.sdkVersion >= 8;
		}

		/**
		 * A silent ringer follows the vibrate-in-silent flag, as VibrateModePreferenceOs22 sets it.
		 */
		@Override
		protected final void apply() {
			if (!checked) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			} else {
				// A missing vibrate_in_silent defaults to 1, which picks vibrate mode; any other
				// value, such as 0, picks silent mode.
				audioManager.setRingerMode(Settings.System.getInt(context.getContentResolver(), "vibrate_in_silent", 1) == 1
						? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT);
			}
		}
	}
}
