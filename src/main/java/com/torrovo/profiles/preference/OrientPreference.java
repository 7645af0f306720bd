package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.torrovo.profiles.R;

/**
 * Check box for turning the screen with the device.
 */
public class OrientPreference extends CheckBoxPreference {
	public OrientPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

	/**
	 * Stored under "accelerometer"; checked is the system setting Settings.System.ACCELEROMETER_ROTATION being nonzero.
	 */
	public static class ValueHolder extends BooleanPreference {
		public ValueHolder(Context context) {
			this(context, null);
		}

		public ValueHolder(Context context, SharedPreferences settings) {
			super("accelerometer", context, settings, R.string.accelerometer_title);
		}

		/**
		 * The argument is ignored; the value is read from the system setting.
		 */
		@Override
		public final void setValue(Object value) {
			this.checked = Settings.System.getInt(this.context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
		}

		@Override
		protected final void apply() {
			Settings.System.putInt(this.context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, this.checked ? 1 : 0);
		}
	}
}
