/*
 * Stores the dock state from dock broadcasts in the service's rule state and schedules a rule
 * check. In debug mode the received action is logged.
 */
package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

final class DockEventReceiver extends BroadcastReceiver{

	private AutoProfileService service;

	DockEventReceiver(AutoProfileService service){
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int state = 0;
		if (Intent.ACTION_DOCK_EVENT.equals(action)){
			Bundle extras = intent.getExtras();
			// A dock event without extras changes nothing and schedules no check.
			if (extras != null){
				// Bundle.getInt returns 0 when the key is absent.
				state = extras.getInt( Intent.EXTRA_DOCK_STATE );
				service.ruleState.setDockState(state);
				service.ruleCheckHandler.scheduleUpdate(false);
			}
		}
		
		if(Environment2.debugLogging){
			ProfileStorage.logDebug( String.format("Received: %s State: %d", action, state) );
		}
	}
}
