package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box for the platform sync switch, backed by its ValueHolder.
 */
public class AutoSyncPreference extends CheckBoxPreference {
	public AutoSyncPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Key fixed to "autoSync", matching the key the ValueHolder passes to its superclass.
		setKey("autoSync");
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new AutoSyncPreference$ValueHolder(getContext());
	}
}
