/*
 * Records in the service's rule state whether a headset is plugged in, based on headset-plug
 * broadcasts, and schedules a rule check.
 */
package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

final class HeadsetPlugReceiver extends BroadcastReceiver{

	private AutoProfileService service;

	HeadsetPlugReceiver(AutoProfileService service){
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int state = 0;
		if (Intent.ACTION_HEADSET_PLUG.equals(action)){
			Bundle extras = intent.getExtras();
			// Without extras, nothing is recorded and no check is scheduled.
			if (extras != null){
				state = extras.getInt("state");
				// Any nonzero state counts as plugged. A missing key reads as 0, so it counts as
				// unplugged.
				boolean isHeadsetOn = (state != 0);
				
				service.ruleState.setHeadsetPlugged(isHeadsetOn);
				service.ruleCheckHandler.scheduleUpdate(false);
			}
		}
		
		if(Environment2.debugLogging){
			ProfileStorage.logDebug( String.format("Received: %s State: %d", action, state) );
		}
	}

}
