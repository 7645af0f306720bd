package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.KeyguardController;

/**
 * Checked means the keyguard is disabled; state goes through the controller from
 * KeyguardController.getInstance.
 */
public class LockScreenPreference$ValueHolder extends BooleanPreference {
	private KeyguardController lockScreenManager;

	public LockScreenPreference$ValueHolder(Context context) {
		this("lockscreen", context, null);
	}

	public LockScreenPreference$ValueHolder(Context context, SharedPreferences settings) {
		this("lockscreen", context, settings);
	}

	private LockScreenPreference$ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, settings, R.string.lockscreen_settings_enable_title);

		lockScreenManager = KeyguardController.getInstance(context);
	}

	/**
	 * The argument is ignored; reads whether the controller currently has the keyguard disabled.
	 */
	@Override
	public final void setValue(Object value) {
		checked = lockScreenManager.isKeyguardDisabled();
	}

	/**
	 * Hands the checked state and this holder's context to the controller.
	 */
	@Override
	public final void apply() {
		lockScreenManager.setKeyguardDisabled(context, checked);
	}
}
