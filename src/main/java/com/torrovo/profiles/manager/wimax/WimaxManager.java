/*
 * Lazily picks the WiMAX backend, trying only the HTC service, and exposes getState and
 * setEnabled.
 */
package com.torrovo.profiles.manager.wimax;

import android.content.Context;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

public abstract class WimaxManager {
	private static WimaxManager instance;
	/**
	 * Set after the first probe so a failed probe is not retried; getInstance then keeps returning
	 * null.
	 */
	private static boolean initialized;

	/**
	 * Synchronized so concurrent first calls probe only once.
	 */
	public static synchronized WimaxManager getInstance(Context context) {
		if (!initialized && instance == null) {
			WimaxManagerHtc htcWimaxManager = WimaxManagerHtc.create(context);
			if (htcWimaxManager != null) {
				if (Environment2.debugLogging) {
					ProfileStorage.logDebug("Found HTC WiMax service");
				}
			} else {
				if (Environment2.debugLogging) {
					ProfileStorage.logDebug("No WiMax available");
				}
			}
			instance = htcWimaxManager;
			initialized = true;
		}
		return instance;
	}

	public abstract WimaxState getState();
	public abstract boolean setEnabled(boolean enabled);
}
