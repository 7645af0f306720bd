/*
 * Check box for the dial-pad touch tone, kept as the integer system setting dtmf_tone. setValue
 * reads that setting into checked, and apply writes 1 or 0 back to it.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import android.provider.Settings;
import com.torrovo.profiles.R;

public class DtmfTonePreference extends CheckBoxPreference {
	public DtmfTonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends BooleanPreference {
	public ValueHolder(Context context) {
		this("dtmf_tone", context, null);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this("dtmf_tone", context, settings);
	}

	private ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, R.string.dtmf_tone_enable_title);

		this.preferences = settings;
	}

	@Override
	public final void setValue(Object value) {
		// A missing setting defaults to 1, so a device without it reads as checked; any nonzero
		// value, such as 2, also counts as checked.
		this.checked = (Settings.System.getInt(this.context.getContentResolver(), "dtmf_tone", 1) != 0);
	}

	@Override
	public final void apply() {
		// Writes exactly 1 for checked and 0 otherwise, so a later read returns the state set
		// here.
		Settings.System.putInt(this.context.getContentResolver(), "dtmf_tone", this.checked ? 1 : 0);
	}
}
}
