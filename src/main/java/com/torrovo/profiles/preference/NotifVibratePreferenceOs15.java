package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.util.AttributeSet;

/**
 * Vibrate-mode variant of the notification vibrate setting, for versions below 8.
 */
public class NotifVibratePreferenceOs15 extends VibrateModePreference {
	public NotifVibratePreferenceOs15(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new NotifVibratePreferenceOs15$ValueHolder(getContext());
	}
}
