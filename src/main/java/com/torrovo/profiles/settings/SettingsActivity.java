/*
 * Shows the settings screen for one profile. After the base activity's setup it loads the
 * preferences and titles the screen with the profile title. It then prunes preferences the device
 * cannot support. Only when the profile is active are the wifi, bluetooth and airplane preferences
 * tied to live device state through controllers. Those controllers are started in onResume and
 * stopped or unregistered in onPause, so they follow device state only while the screen is
 * visible.
 */
package com.torrovo.profiles.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference2.Preference;
import android.preference2.PreferenceGroup;

import com.android.settings.airplanemode.AirplaneModeController;
import com.android.settings.airplanemode.AirplaneModePreference;
import com.android.settings.bluetooth.BluetoothController;
import com.android.settings.bluetooth.BluetoothPreference;
import com.android.settings.wifi.WifiController;
import com.android.settings.wifi.WifiPreference;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.preference.ProfilePreferenceActivity;

public class SettingsActivity extends ProfilePreferenceActivity {

    private WifiController wifiToggle;
    private BluetoothController bluetoothToggle;
    private AirplaneModeController airplaneToggle;
    
    @Override
    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	// If the base onCreate has already finished the activity, nothing more is built for a
    	// screen that is closing.
    	if (isFinishing()){
    		return;
    	}
    	
    	initPreferences();
    	// The title joins the profile title and the settings label with one space.
    	this.setTitle(profile.title + ' ' + getString(R.string.settings_label));
    	removeUnsupportedPreferences(this.getPreferenceScreen());
    	
		// the toggles are only bound to the device state for the current settings
		if (getPreferenceManager().isProfileActive()) {
	        wifiToggle = new WifiController(this, (WifiPreference) findPreference("toggle_wifi"));
	        bluetoothToggle = new BluetoothController(this, (BluetoothPreference) findPreference("toggle_bluetooth"));
	        airplaneToggle = new AirplaneModeController(this, (AirplaneModePreference) findPreference("toggle_airplane"));
		}  	
    }
    
    /**
     * Walks a preference tree depth first and removes leaves whose valueHolder reports them
     * unavailable. Groups left empty after pruning are also removed. The loop runs from the last
     * index down, so removing index i never shifts the indices still to be visited: with three
     * children, removing index 2 leaves 1 and 0 in place.
     */
    private static void removeUnsupportedPreferences(PreferenceGroup group){
    	for(int i=group.getPreferenceCount()-1; i>-1; i--){
    		Preference pref = group.getPreference(i);
    		// Below Eclair, each WifiPreference is made dependent on the toggle_airplane
    		// preference.
    		if (Environment2.sdkVersion < Build.VERSION_CODES.ECLAIR)
    			if (pref instanceof WifiPreference)
    				pref.setDependency("toggle_airplane");
    		
    		if (pref instanceof PreferenceGroup) {
    			removeUnsupportedPreferences((PreferenceGroup)pref);
    			// The child group is checked only after its own pruning, so a group emptied by
    			// that pass is removed too.
    			if(((PreferenceGroup)pref).getPreferenceCount()==0)
    				group.removePreference(pref);
    		}
    		else{
    			if(!pref.valueHolder.isAvailable())
    				group.removePreference(pref);
        	}
    	}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Each controller exists only when the profile was active in onCreate, so each one is
        // null-checked.
        if (wifiToggle != null)
        	wifiToggle.stop();
        if (bluetoothToggle != null)
        	bluetoothToggle.stop();
        if (airplaneToggle != null)
        	airplaneToggle.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These calls mirror onPause, so controllers resume tracking device state each time the
        // screen returns.
        if (wifiToggle != null)
        	wifiToggle.start();
        if (bluetoothToggle != null)
        	bluetoothToggle.start();
        if (airplaneToggle != null)
        	airplaneToggle.register();
    }
}
