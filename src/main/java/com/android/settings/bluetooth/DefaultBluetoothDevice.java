/*
 * Gives Bluetooth access through the platform's default BluetoothAdapter, which is used on SDK 5
 * and later. When the device has no adapter, the lookup yields null, and each adapter operation
 * returns false or an empty list instead of throwing.
 */
package com.android.settings.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.torrovo.profiles.manager.rulesengine.BtDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of BluetoothDeviceProxy that uses
 * android.bluetooth.BluetoothAdapter.
 *
 */
public final class DefaultBluetoothDevice extends BluetoothDeviceProxy {
    /** The <code>BluetoothAdapter</code>. */
    private BluetoothAdapter adapter;

    /**
     * Constructor.
     *
     */
    DefaultBluetoothDevice() {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }


    @Override
    public final BtDeviceInfo parseDevice(Intent intent) {
        // The intent must carry EXTRA_DEVICE; without it, getAddress would throw a
        // NullPointerException.
        BluetoothDevice device = (BluetoothDevice) (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        return new BtDeviceInfo(device.getAddress(), device.getName());
    }

    @Override
    public final boolean isEnabled() {
        // A missing adapter counts as disabled, so refreshState reports OFF.
        return this.adapter != null ? this.adapter.isEnabled() : false;
    }

    @Override
    public final boolean enable() {
        return this.adapter != null ? this.adapter.enable() : false;
    }

    @Override
    public final boolean disable() {
        return this.adapter != null ? this.adapter.disable() : false;
    }

    @Override
    public final List getBondedDevices() {
        // A new list on each call, with the address and name of every bonded device copied into a
        // BtDeviceInfo.
        List<BtDeviceInfo> bondedDevices = new ArrayList<BtDeviceInfo>();
        if (this.adapter != null) {
            for (BluetoothDevice bondedDevice : this.adapter.getBondedDevices()) {
                bondedDevices.add(new BtDeviceInfo(bondedDevice.getAddress(),
                        bondedDevice.getName()));
            }
        }
        return bondedDevices;
    }

}
