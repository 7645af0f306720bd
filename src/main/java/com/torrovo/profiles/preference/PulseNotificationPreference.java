/*
 * A check box whose value holder mirrors the system setting notification_light_pulse. setValue
 * reads the live setting and apply writes 1 or 0 back, so checked always follows the device, not
 * the argument passed in.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.torrovo.profiles.R;

/**
 * Check box for pulsing the notification light.
 */
public class PulseNotificationPreference extends CheckBoxPreference {
	public PulseNotificationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

	/**
	 * Stored under "notification_pulse"; checked is the system setting "notification_light_pulse" being nonzero.
	 */
	public static class ValueHolder extends BooleanPreference {
		public ValueHolder(Context context) {
			this(context, null);
		}

		public ValueHolder(Context context, SharedPreferences settings) {
			// Null settings from the one-argument constructor are passed on unchanged.
			super("notification_pulse", context, settings, R.string.notification_pulse_title);
		}

		/**
		 * The argument is ignored; the value is read from the system setting.
		 */
		@Override
		public final void setValue(Object value) {
			// The default of 0 makes a missing setting read as unchecked.
			this.checked = Settings.System.getInt(this.context.getContentResolver(), "notification_light_pulse", 0) != 0;
		}

		@Override
		protected final void apply() {
			// Writes 1 for checked and 0 otherwise, the encoding that setValue reads back as
			// nonzero.
			Settings.System.putInt(this.context.getContentResolver(), "notification_light_pulse", this.checked ? 1 : 0);
		}
	}
}
