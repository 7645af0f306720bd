package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box for the "lock_pattern_autolock" system setting, backed by its ValueHolder.
 */
public class LockPatternPreference extends CheckBoxPreference {
	public LockPatternPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new LockPatternPreference$ValueHolder(getContext());
	}
}
