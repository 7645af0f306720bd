/*
 * Gives Bluetooth access on SDK versions below 5 by calling the adapter object from the Bluetooth
 * system service through reflection. The constructor resolves every method once; if any is missing
 * it throws, BluetoothDeviceProxy.getInstance catches that, and no proxy is created. Later
 * reflective failures are logged and turned into false, an empty name or a shorter list rather
 * than exceptions.
 */
package com.android.settings.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrovo.profiles.manager.rulesengine.BtDeviceInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of BluetoothDeviceProxy that uses reflection to stay
 * compatible with SDK versions below 5.
 *
 */
public final class ReflectiveBluetoothDevice extends BluetoothDeviceProxy {
    private Object adapter;
    private Method disableMethod;
    private Method enableMethod;
    private Method isEnabledMethod;
    private Method listBondsMethod;
    private Method getRemoteNameMethod;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    ReflectiveBluetoothDevice(Context context) throws NoSuchMethodException {
        // A null service would fail at getClass, which getInstance also catches.
        this.adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE));

        Class<?> klass = this.adapter.getClass();
        this.isEnabledMethod = klass.getMethod("isEnabled");
        this.enableMethod = klass.getMethod("enable");
        this.disableMethod = klass.getMethod("disable");
        this.listBondsMethod = klass.getMethod("listBonds");
        // getRemoteName takes the device address as its one String parameter.
        this.getRemoteNameMethod = klass.getMethod("getRemoteName", String.class);
    }

    @Override
    public final BtDeviceInfo parseDevice(Intent intent) {
        // The address comes from this legacy extra; the name is then looked up, and is empty if
        // the lookup fails.
        String address = intent.getStringExtra("android.bluetooth.intent.ADDRESS");
        return new BtDeviceInfo(address, this.readDeviceName(address));
    }

    @Override
    public final boolean isEnabled() {
        return this.invokeBooleanMethod(this.isEnabledMethod);
    }

    @Override
    public final boolean enable() {
        return this.invokeBooleanMethod(this.enableMethod);
    }

    @Override
    public final boolean disable() {
        return this.invokeBooleanMethod(this.disableMethod);
    }

    @Override
    public final List getBondedDevices() {
        List bondedDevices = new ArrayList();
        if (this.listBondsMethod != null) {
            try {
                // listBonds is expected to return a String array of addresses; if a failure
                // happens part way through, the devices already added are kept.
                for (String bondedDeviceAddress : (String[]) this.listBondsMethod.invoke(this.adapter)) {
                    bondedDevices.add(new BtDeviceInfo(bondedDeviceAddress,
                            this.readDeviceName(bondedDeviceAddress)));

                }
            } catch (Exception ex) {
                Log.e("SP:BluetoothDevice16", "Couldn't get bluetooth device name", ex);
            }
        }
        return bondedDevices;
    }

    /**
     * Gets the friendly name of a Bluetooth device.
     * 
     * @param address
     *                The address.
     */
    private String readDeviceName(String address) {
        // Starts empty, so a failed reflective call yields an empty name rather than null.
        String deviceName = "";
        try {
            deviceName = (String) this.getRemoteNameMethod.invoke(this.adapter, address);
        } catch (Exception ex) {
            Log.e("SP:BluetoothDevice16", "Couldn't get bluetooth device name", ex);
        }
        return deviceName;
    }

    private boolean invokeBooleanMethod(Method method) {
        boolean result = false;
        try {
            // A false result, a thrown exception or a non-Boolean return all end as false.
            // isEnabled then reads as off, and enable or disable reads as failed, which makes
            // handleMessage retry.
            result = ((Boolean) method.invoke(this.adapter)).booleanValue();
        } catch (Throwable thr) {
            Log.e("SP:BluetoothDevice16", new StringBuilder("Couldn't call method:").append(
                    method.getName()).toString(), thr);
        }
        return result;
    }
}
