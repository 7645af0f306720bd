/*
 * A condition on a particular Bluetooth device being present in the environment while Bluetooth is
 * enabled, stored as "name&&address" and shown with a connected or not-connected summary.
 */
package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.PairedBTDeviceConditionActivity;

public final class PairedBTCondition extends OperatorCondition implements
		ConditionMarker {
        
	public PairedBTCondition() {
		this("<none>");
	}
        
	public PairedBTCondition(String params) {
		parseParams(params);
	}
        
	@Override
	public final String getType() {
		return "pairedWith";
	}
        
	@Override
	protected final String parseParams(String params) {
		params = super.parseParams(params);
		device = new BtDeviceInfo(params);
		return null;
	}
        
	public final void setDevice(BtDeviceInfo device) {
		this.device = device;
	}
        
	@Override
	public final void appendParams(StringBuilder buf) {
		super.appendParams(buf);
		// Written in the same form the BtDeviceInfo(String) constructor splits, so parseParams
		// restores an equal device.
		buf.append(device.name + "&&" + device.address);
	}
        
	@Override
	protected final boolean evaluate(Environment2 env) {
		// A device found in env matches only if the further check passes; otherwise env's Bluetooth devices
		// are cleared.
		boolean matched = false;
		if (env.containsBtDevice(device)) {
			if (!com.android.settings.bluetooth.BluetoothDeviceProxy.getInstance(env.getContext())
					.isEnabled()) {
				// With Bluetooth reported as disabled the condition stays false even though the
				// device was listed.
				env.clearBtDevices();
			} else {
				matched = true;
			}
		}
		return matched;
	}
        
	@Override
	public final long getFlags() {
		// 2048 is bit 11, named CONNECTED_BT in RuleManager's flag names.
		return 2048L;
	}
        
	@Override
	public final String getSummary() {
		String summary;
		// The inverted flag only picks the not-connected or connected text; device.name fills the
		// format either way.
		if (inverted) {
			summary = String.format(
					AppInitializer.getString(R.string.not_connected_bt),
					device.name);
		} else {
			summary = String.format(
					AppInitializer.getString(R.string.connected_bt),
					device.name);
		}
		return summary;
	}

	@Override
	public final Class getActivityClass() {
		return PairedBTDeviceConditionActivity.class;
	}

	@Override
	public final String getDetails() {
		return AppInitializer.getString(R.string.equipment);
	}

	@Override
	public final String toString() {
		return getSummary();
	}
        
	private BtDeviceInfo device;
	/**
	 * The connected, disconnected and state-changed action names of BluetoothDeviceProxy.
	 */
	public static final String[] DEFAULT_DEVICES = {com.android.settings.bluetooth.BluetoothDeviceProxy.ACTION_DEVICE_CONNECTED, com.android.settings.bluetooth.BluetoothDeviceProxy.ACTION_DEVICE_DISCONNECTED, com.android.settings.bluetooth.BluetoothDeviceProxy.ACTION_STATE_CHANGED};
}
