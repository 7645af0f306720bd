package com.android.settings.bluetooth;

import android.content.Context;
import android.content.Intent;

import com.torrovo.profiles.manager.rulesengine.BtDeviceInfo;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

import java.util.List;

/**
 * Provides an interface for implementation-specific Bluetooth operations.
 * On SDK versions below 5 the adapter is reached through reflection,
 * otherwise through android.bluetooth.BluetoothAdapter.
 *
 */
public abstract class BluetoothDeviceProxy {

    /** The singleton instance of Bluetooth device. */
    private static BluetoothDeviceProxy instance;

    /**
     * Assigned once in the static block from the SDK level and used as constants afterwards.
     */
    public static String EXTRA_STATE, ACTION_STATE_CHANGED, ACTION_DEVICE_CONNECTED, ACTION_DEVICE_DISCONNECTED;

    /**
     * Bluetooth adapter state values.
     */
    public static int STATE_OFF, STATE_TURNING_ON, STATE_ON, STATE_TURNING_OFF;

    static {
        // Before SDK 5 the old intent names and states 0 to 3 apply; from 5 on, the
        // BluetoothAdapter values 10 to 13. Compare states only against these fields, not
        // literals.
        if (Environment2.sdkVersion < 5) {
            EXTRA_STATE = "android.bluetooth.intent.BLUETOOTH_STATE";
            ACTION_STATE_CHANGED = "android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED";
            ACTION_DEVICE_CONNECTED = "android.bluetooth.intent.action.REMOTE_DEVICE_CONNECTED";
            ACTION_DEVICE_DISCONNECTED = "android.bluetooth.intent.action.REMOTE_DEVICE_DISCONNECTED";
            BluetoothDeviceProxy.STATE_OFF = 0;
            BluetoothDeviceProxy.STATE_TURNING_ON = 1;
            BluetoothDeviceProxy.STATE_ON = 2;
            BluetoothDeviceProxy.STATE_TURNING_OFF = 3;
        } else {
            EXTRA_STATE = "android.bluetooth.adapter.extra.STATE";
            ACTION_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
            ACTION_DEVICE_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
            ACTION_DEVICE_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
            BluetoothDeviceProxy.STATE_OFF = 10;
            BluetoothDeviceProxy.STATE_TURNING_ON = 11;
            BluetoothDeviceProxy.STATE_ON = 12;
            BluetoothDeviceProxy.STATE_TURNING_OFF = 13;
        }
    }

    /**
     * Gets the singleton instance.
     */
    public synchronized static BluetoothDeviceProxy getInstance(
            Context context) {
        // A failed creation leaves instance null, so every later call tries again; callers must
        // handle null.
        if (instance != null) {
            return instance;
        }
            try {
                // Below SDK 5 the reflective implementation is used, otherwise BluetoothAdapter.
                instance = (Environment2.sdkVersion < 5) ?
                        new ReflectiveBluetoothDevice(
                                context) : new DefaultBluetoothDevice();
            } catch (Exception ex) {
                ProfileStorage.logDebug("Can't get BT Device due to " + ex.getMessage());
            }
        
        return instance;
    }

    /**
     * Transforms a state value to a human-readable representation.
     *
     * @param state The state to be transformed.
     */
    public static String stateToString(int state) {
        // Values outside the four states, such as -1000, print as the number.
        return state == STATE_OFF ? "BLUETOOTH_STATE_OFF" :
                (state == STATE_ON ? "BLUETOOTH_STATE_ON" :
                        (state == STATE_TURNING_ON ? "BLUETOOTH_STATE_TURNING_ON" :
                                (state == STATE_TURNING_OFF ? "BLUETOOTH_STATE_TURNING_OFF" :
                                        String.valueOf(state))));
    }

    /**
     * Reads the device address and name from an intent.
     *
     * @param intent An intent with a Bluetooth event.
     */
    public abstract BtDeviceInfo parseDevice(Intent intent);

    /**
     * Checks if Bluetooth is enabled.
     */
    public abstract boolean isEnabled();

    /**
     * Enable Bluetooth.
     */
    public abstract boolean enable();

    /**
     * Disable Bluetooth.
     */
    public abstract boolean disable();

    /**
     * Obtains a list of bonded devices.
     */
    public abstract List getBondedDevices();
}
