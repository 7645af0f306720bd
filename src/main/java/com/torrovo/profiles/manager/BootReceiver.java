/*
 * Ignores any intent other than ACTION_BOOT_COMPLETED; the service receives the action string
 * "autostart".
 */
package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service at boot with its "autostart" action.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// The intent names the service class explicitly, so only this app's service is
			// started.
			context.startService(new Intent(context, AutoProfileService.class).setAction("autostart"));
		}
	}
}
