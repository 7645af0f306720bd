/*
 * Receiver for ACL connect, ACL disconnect and adapter state broadcasts: devices are added to or
 * removed from the rule state, the list is emptied when the adapter turns off, and every broadcast
 * schedules a rule check.
 */
package com.torrovo.profiles.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.settings.bluetooth.BluetoothDeviceProxy;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

/**
 * Keeps the environment's list of connected Bluetooth devices, which the paired-device rules read.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {

	private AutoProfileService service;

	BluetoothStateReceiver(AutoProfileService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BluetoothDeviceProxy proxy = BluetoothDeviceProxy.getInstance(context);
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			// Without a device proxy the device list is left unchanged, though a check still runs.
			if (proxy != null) service.ruleState.addBtDevice(proxy.parseDevice(intent));
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			if (proxy != null) service.ruleState.removeBtDevice(proxy.parseDevice(intent));
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
				&& intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
			service.ruleState.clearBtDevices();
		}
		service.ruleCheckHandler.scheduleUpdate(false);

		if (Environment2.debugLogging) {
			ProfileStorage.logDebug(String.format("Received: %s", action));
		}
	}
}
