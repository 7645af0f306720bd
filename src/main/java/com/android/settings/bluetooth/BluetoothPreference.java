/*
 * A check box that toggles Bluetooth. A click offers the inverted value to the change listener and
 * moves the check mark only if the listener accepts it. Its value holder is a BluetoothQuickToggle
 * that shares the key toggle_bluetooth.
 */
package com.android.settings.bluetooth;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box preference that toggles Bluetooth.
 */
public class BluetoothPreference extends CheckBoxPreference {
    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attribute set.
     */
    public BluetoothPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKey("toggle_bluetooth");
    }

    @Override
    protected final void onClick() {
        boolean isEnabled;

        if (!callChangeListener(isEnabled = !isChecked())) {
            return;
        }

        setChecked(isEnabled);
    }

    @Override
    protected final BooleanPreference createValueHolder() {
        return new BluetoothQuickToggle(getContext());
    }
}
