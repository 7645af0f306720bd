/*
 * Value holder for the Bluetooth preference: setValue loads the checked flag from the manager's
 * current state, and apply queues a switch to the held value on the manager's handler thread,
 * returning before the adapter changes.
 */
package com.android.settings.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;

import com.torrovo.profiles.R;

/**
 * Controls Bluetooth functions from the quick toggle preference.
 *
 */
public final class BluetoothQuickToggle extends BooleanPreference {

    /** Bluetooth state manager. */
    private BluetoothStateManager manager;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public BluetoothQuickToggle(Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context The context.
     * @param prefs   The shared preferences.
     */
    public BluetoothQuickToggle(Context context, SharedPreferences prefs) {
        super(KEY, context, prefs, R.string.bluetooth_quick_toggle_title);
        this.manager = BluetoothStateManager.getInstance(context);
    }

    @Override
    public final void setValue(Object obj) {
        if (this.manager != null) {
            int state = this.manager.getState();
            // Turning on counts as checked and turning off as unchecked; with no manager the flag
            // is left unchanged.
            checked = state == BluetoothDeviceProxy.STATE_ON ||
                              state == BluetoothDeviceProxy.STATE_TURNING_ON;
        }
    }

    @Override
    protected synchronized final void apply() {
        if (this.manager != null) {
            // This only posts a message; the manager compares against the live state before
            // switching.
            this.manager.setBluetoothEnabled(checked);
        }
    }

    public static final String KEY = "toggle_bluetooth";
}
