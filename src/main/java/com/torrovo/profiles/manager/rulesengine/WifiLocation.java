package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;

/**
 * value holds the pid passed in. Flag 4 is bit 2, LOC_WIFI.
 */
public final class WifiLocation extends RuleItem {
        
	public WifiLocation(String pid, String ssid) {
		super(pid);
		this.ssid = ssid;
	}
        
	@Override
	public final String getType() {
		return "com.torrovo.profiles.locations.WIFI";
	}
        
	public final void setSsid(String ssid) {
		this.ssid = ssid;
	}
        
	@Override
	public final boolean matches(Environment2 env) {
		// Matches when env's SSID collection contains this exact SSID.
		return env.getWifiSsids().contains(ssid);
	}
        
	@Override
	public final String getSummary() {
		return String.format(
				AppInitializer.getString(R.string.identified_by_wifi),
				ssid);
	}
        
	@Override
	public final long getFlag() {
		return 4L;
	}

	public final String getSsid() {
		return ssid;
	}

	@Override
	public final String toString() {
		// e.g. "wHome"; a null ssid gives "wnull".
		return new StringBuilder().append('w').append(ssid).toString();
	}

	private String ssid;
}
