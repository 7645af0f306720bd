package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.KeyguardController;

/**
 * Check box for the lock screen, backed by its ValueHolder.
 */
public class LockScreenPreference extends CheckBoxPreference {
	public LockScreenPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

/**
 * Checked means the lock screen is on; state goes through the controller from
 * KeyguardController.getInstance.
 */
public static class ValueHolder extends BooleanPreference {
	private KeyguardController lockScreenManager;

	public ValueHolder(Context context) {
		this("lockscreen", context, null);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this("lockscreen", context, settings);
	}

	private ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, settings, R.string.lockscreen_settings_enable_title);

		lockScreenManager = KeyguardController.getInstance(context);
	}

	/**
	 * The argument is ignored; reads whether the controller currently keeps the lock screen on.
	 */
	@Override
	public final void setValue(Object value) {
		checked = lockScreenManager.isKeyguardEnabled();
	}

	/**
	 * Hands the checked state and this holder's context to the controller.
	 */
	@Override
	public final void apply() {
		lockScreenManager.setKeyguardEnabled(context, checked);
	}
}
}
