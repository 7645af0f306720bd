package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;
import android.provider.Settings;

import com.torrovo.profiles.R;

public class DtmfTonePreference$ValueHolder extends BooleanPreference {
	public DtmfTonePreference$ValueHolder(Context context) {
		this("dtmf_tone", context, null);
	}

	public DtmfTonePreference$ValueHolder(Context context, SharedPreferences settings) {
		this("dtmf_tone", context, settings);
	}

	private DtmfTonePreference$ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, R.string.dtmf_tone_enable_title);

		this.preferences = settings;
	}

	/**
	 * The argument is ignored. A missing setting counts as enabled, because the default is 1, and
	 * any nonzero value reads as checked.
	 */
	@Override
	public final void setValue(Object value) {
		this.checked = (Settings.System.getInt(this.context.getContentResolver(), "dtmf_tone", 1) != 0);
	}

	/**
	 * Writes only 1 or 0, so reading it back in setValue gives the same state.
	 */
	@Override
	public final void apply() {
		Settings.System.putInt(this.context.getContentResolver(), "dtmf_tone", this.checked ? 1 : 0);
	}
}
