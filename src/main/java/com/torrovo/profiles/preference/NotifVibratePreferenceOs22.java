package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box variant of the notification vibrate setting, for version 8 and later.
 */
public class NotifVibratePreferenceOs22 extends CheckBoxPreference {
	public NotifVibratePreferenceOs22(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new NotifVibratePreferenceOs22$ValueHolder(getContext());
	}
}
