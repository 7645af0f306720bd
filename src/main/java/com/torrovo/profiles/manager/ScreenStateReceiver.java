package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

/**
 * Passes screen on and off to the environment, where the screen rules read it.
 */
final class ScreenStateReceiver extends BroadcastReceiver {

	private AutoProfileService service;

	ScreenStateReceiver(AutoProfileService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			service.ruleState.setScreenOn(true);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			service.ruleState.setScreenOn(false);
		}
		service.ruleCheckHandler.scheduleUpdate(false);

		if (Environment2.debugLogging) {
			ProfileStorage.logDebug(String.format("Received: %s", action));
		}
	}
}
