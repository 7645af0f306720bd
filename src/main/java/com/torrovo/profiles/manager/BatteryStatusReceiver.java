/*
 * Feeds battery broadcasts into the service's rule state and schedules a rule check when that
 * state reports a change. In debug mode each broadcast is also logged.
 */
package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

final class BatteryStatusReceiver extends BroadcastReceiver {

	private AutoProfileService service;

	BatteryStatusReceiver(AutoProfileService context) {
		this.service = context;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Status and level stay -1 for other actions, which marks those broadcasts in the debug
		// log.
		int status = -1;
		int level = -1;
		
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN);
			// A missing level extra reads as 0.
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			// plugged reads as 0 when the extra is absent, and that value is passed on to the rule
			// state unchanged.
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// Rules are re-evaluated only when updateBatteryState returns true; otherwise the
			// broadcast just updates state.
			if (service.ruleState.updateBatteryState(plugged, level)) {
				this.service.ruleCheckHandler.scheduleUpdate(false);
			}
		}
		
		if(Environment2.debugLogging){
			ProfileStorage.logDebug( String.format("Received: %s Status: %d Level: %d", action, status, level) );
		}
	}
}
