package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box for disabling the keyguard, backed by its ValueHolder.
 */
public class LockScreenPreference extends CheckBoxPreference {
	public LockScreenPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new LockScreenPreference$ValueHolder(getContext());
	}
}
