/*
 * Check box preference under the fixed key "toggle_wifi" whose value holder is a WifiToggle, so
 * its value follows the radio rather than stored data.
 */
package com.android.settings.wifi;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box preference that toggles Wi-Fi.
 */
public class WifiPreference extends CheckBoxPreference {
    public WifiPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKey("toggle_wifi");
    }

    @Override
    protected final void onClick() {
        boolean isEnabled;

        // If the change listener returns false the box is left unchanged.
        if (!callChangeListener(isEnabled = !isChecked())) {
            return;
        }

        setChecked(isEnabled);
    }

    @Override
    protected final BooleanPreference createValueHolder() {
        return new WifiToggle(getContext());
    }
}
