/*
 * Holds a Bluetooth device's name and address, parsed from a "name&&address" string, and compares
 * devices by address when both have one, otherwise by name.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.text.TextUtils;

public final class BtDeviceInfo {
        
	public BtDeviceInfo(String address, String name) {
		this.address = address;
		this.name = name;
	}
	public BtDeviceInfo(String data) {
		// For input "Car" only the name is set and the address stays empty; parts after the second
		// are ignored.
		String[] vals = data.split("&&");
		if (vals.length > 0) name = vals[0];
		if (vals.length > 1) address = vals[1];
	}
	@Override
	public final String toString() {
		return name;
	}
	public String name = "";
	public String address = "";

	@Override
	public final boolean equals(Object obj) {
		boolean eq;
		if (obj == null || !(obj instanceof BtDeviceInfo)) {
			eq = false;
		} else {
			BtDeviceInfo b2 = (BtDeviceInfo) obj;
			if (TextUtils.isEmpty(b2.address) || TextUtils.isEmpty(address)) {
				eq = b2.name.equals(name);
			} else {
				eq = b2.address.equals(address);
			}
		}
		return eq;
	}
}
