/*
 * Process-wide singleton that disables and re-enables the keyguard through a KeyguardLock and
 * stores the chosen state in the rules preferences. getInstance builds it once from the stored
 * "keyguard_enabled" flag and reapplies it at once, so a stored false disables the keyguard as
 * soon as the controller is first requested. restoreKeyguard drops the lock but keeps the stored
 * flag, so a controller later built from that flag disables the keyguard again.
 */
package com.torrovo.profiles.manager;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.profile.ProfileStorage;

public final class KeyguardController
{
	private static KeyguardController instance;

	private boolean keyguardEnabled;
	/**
	 * Non-null only while this controller holds the keyguard disabled.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;

	private KeyguardController(boolean keyguardEnabled)
	{
		this.keyguardEnabled = keyguardEnabled;
	}

	public static synchronized KeyguardController getInstance(Context context)
	{
		if( instance == null)
		{
			SharedPreferences pref = RulesManager.getPreferences(context);
			// The stored value goes straight into keyguardEnabled. When absent it defaults to
			// true, which takes no lock.
			boolean enabled = pref.getBoolean("keyguard_enabled", true);
			KeyguardController controller = new KeyguardController(enabled);
			controller.reapplyKeyguardState(context);
			instance = controller;
		}
		return instance;
	}

	private synchronized void reapplyKeyguardState(Context context)
	{
		if(Environment2.debugLogging)
			ProfileStorage.logDebug("Reapplying keyguard state:" + keyguardEnabled);
		applyKeyguardState(context, keyguardEnabled);
	}

	private void applyKeyguardState(Context context, boolean newState)
	{
		// A lock is created only when none is held and released only when one exists, so repeated
		// requests never stack locks; a matching state just rewrites the preference.
		if(!newState && keyguardLock == null)
		{
			KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("SP_KEYGUARD");
			keyguardLock.disableKeyguard();
			if(Environment2.debugLogging)
				ProfileStorage.logDebug("New keyguard lock aquired. Keyguard disabled");
		}
		else if(newState && keyguardLock != null)
		{
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
			if(Environment2.debugLogging)
				ProfileStorage.logDebug("Keyguard reenabled upon request. Lock cleared");
		}
		keyguardEnabled = newState;

		// Every apply rewrites the stored flag with a synchronous commit, including the reapply
		// during construction.
		SharedPreferences pref = RulesManager.getPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("keyguard_enabled", newState);
		ed.commit();
	}

	/**
	 * Releases any held lock but leaves keyguardEnabled and the stored preference as they were.
	 */
	final synchronized void restoreKeyguard()
	{
		if(keyguardLock != null)
		{
			if(Environment2.debugLogging)
				ProfileStorage.logDebug("Keyguard reenabled upon manager destroy");
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}

	public final synchronized void setKeyguardEnabled(Context context, boolean newState)
	{
		// Compares against the flag, not the lock: after restoreKeyguard the flag can read false
		// with no lock, so a request for false is skipped and the keyguard stays on.
		if(keyguardEnabled == newState)
			{if(Environment2.debugLogging)
				ProfileStorage.logDebug("Nothing to do with keyguard: old state equals new one");
		}
		else
			applyKeyguardState(context, newState);
	}

	public final boolean isKeyguardEnabled()
	{
		return keyguardEnabled;
	}
}
