/*
 * Abstract base for the notification vibrate preference; subclasses must supply createValueHolder,
 * with the return type narrowed to BooleanPreference.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.Preference;
import android.util.AttributeSet;

public abstract class NotifVibratePreference extends Preference {
	public NotifVibratePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected abstract BooleanPreference createValueHolder();
}
