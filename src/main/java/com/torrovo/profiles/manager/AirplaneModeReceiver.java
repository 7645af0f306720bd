/*
 * Passes the new airplane-mode on/off state from airplane-mode broadcasts to AutoProfileService,
 * which updates its location updates and phone listener, then logs the broadcast in debug mode.
 */
package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

final class AirplaneModeReceiver extends BroadcastReceiver{

	private AutoProfileService service;

	AirplaneModeReceiver(AutoProfileService service){
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Stays false for any other action, so the debug log then reports state false.
		boolean airplaneModeOn = false;
		if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)){
			// A missing "state" extra is read as airplane mode off.
			airplaneModeOn = intent.getBooleanExtra("state", false);
			this.service.updateLocationUpdates( airplaneModeOn );
			this.service.updatePhoneListener( airplaneModeOn );
		}
		
		if(Environment2.debugLogging){
			ProfileStorage.logDebug( String.format("Received: %s State: %s", action, String.valueOf(airplaneModeOn)) );
		}
	}
}
