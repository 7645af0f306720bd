/*
 * Keeps the service's Wi-Fi data current from Wi-Fi broadcasts and schedules a rule check after
 * each one.
 */
package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

final class WifiStateReceiver extends BroadcastReceiver{
	private AutoProfileService service;

	WifiStateReceiver( AutoProfileService service ){
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int wifiState = 0;
		// A network or Wi-Fi state change re-reads the available networks, and the logged state
		// then stays 0.
		if( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) ){
			this.service.ruleState.refreshWifiNetworks();
		}
		else{
			// Any other action reads the Wi-Fi state extra. A missing extra counts as disabled,
			// which clears the stored SSIDs.
			wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
			if(wifiState==WifiManager.WIFI_STATE_DISABLED){
				this.service.ruleState.clearWifiSsids();
			}
		}
		// Runs for every broadcast received, whatever its action.
		this.service.ruleCheckHandler.scheduleUpdate(false);

		if(Environment2.debugLogging){
			ProfileStorage.logDebug( String.format("Received: %s State: %d", action, wifiState) );
		}
	}

}
