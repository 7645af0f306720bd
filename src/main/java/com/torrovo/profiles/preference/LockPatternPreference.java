/*
 * Check box mirroring the integer system setting lock_pattern_autolock, offered only below SDK
 * version 8. setValue reads the setting into checked, and apply writes 1 or 0 back.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import android.provider.Settings;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

public class LockPatternPreference extends CheckBoxPreference {
	public LockPatternPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends BooleanPreference {
	public ValueHolder(Context context) {
		this("lockpattern", context, null);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this("lockpattern", context, settings);
	}

	private ValueHolder(String key, Context context, SharedPreferences settings) {
		// Settings go to the superclass constructor and are null when the holder comes from the
		// one-argument constructor.
		super(key, context, settings, R.string.lockpattern_settings_enable_title);
	}

	@Override
	public final void setValue(Object value) {
		// A missing setting defaults to 0, and only exactly 1 counts as checked. A stored 2
		// therefore reads as unchecked, unlike the nonzero test used for dtmf_tone.
		this.checked = Settings.System.getInt(this.context.getContentResolver(), "lock_pattern_autolock", 0) == 1;
	}

	@Override
	public final boolean isAvailable() {
		return Environment2.sdkVersion < 8;
	}

	@Override
	public final void apply() {
		Settings.System.putInt(this.context.getContentResolver(), "lock_pattern_autolock", this.checked ? 1 : 0);
	}
}
}
