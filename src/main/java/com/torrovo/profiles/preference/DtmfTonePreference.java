package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box for dial pad tones, backed by the system "dtmf_tone" setting.
 */
public class DtmfTonePreference extends CheckBoxPreference {
	public DtmfTonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new DtmfTonePreference$ValueHolder(getContext());
	}
}
