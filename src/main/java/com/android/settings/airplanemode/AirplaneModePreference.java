/*
 * Presents airplane mode as a check box: a click offers the flipped value to the change listener,
 * and the check mark moves only if the listener accepts it. isAirplaneModeOn reads the system
 * setting, and createValueHolder supplies the toggle that applies the value.
 */
package com.android.settings.airplanemode;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.provider.Settings;
import android.util.AttributeSet;

/**
 * Check box preference that toggles airplane mode.
 */
public class AirplaneModePreference extends CheckBoxPreference {
    public AirplaneModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKey("toggle_airplane");
    }
    
    /**
     * A missing setting defaults to 0, which reads as off; any non-zero value counts as on.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), 
                                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    protected final void onClick() {
        boolean isAirplaneModeEnabled = isChecked();
        if (!callChangeListener(isAirplaneModeEnabled = !isAirplaneModeEnabled)) {
            return;
        }
        setChecked(isAirplaneModeEnabled);
    }

    @Override
    protected final BooleanPreference createValueHolder() {
        return new AirplaneModeToggle(getContext());
    }
}
