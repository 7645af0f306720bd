package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box for routing media audio over Bluetooth A2DP, backed by its ValueHolder.
 */
public class BTMediaPreference extends CheckBoxPreference {
	public BTMediaPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new BTMediaPreference$ValueHolder(getContext());
	}
}
