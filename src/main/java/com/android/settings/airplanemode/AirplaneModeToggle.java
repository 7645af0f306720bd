/*
 * Holds the airplane mode value for the preference framework. setValue always reloads the live
 * system setting, and apply writes the held value back and broadcasts ACTION_AIRPLANE_MODE_CHANGED
 * only when that value differs from the setting.
 */
package com.android.settings.airplanemode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;
import android.provider.Settings;

import com.torrovo.profiles.R;

/**
 * Boolean preference that applies its value to the system airplane mode setting.
 */
public final class AirplaneModeToggle extends BooleanPreference {

    public AirplaneModeToggle(Context context) {
        this(KEY, context, null);
    }

    public AirplaneModeToggle(Context context, SharedPreferences prefs) {
        this(KEY, context, prefs);
    }

    private AirplaneModeToggle(String key, Context context, SharedPreferences prefs) {
        super(key, context, prefs, R.string.airplane_mode);
    }

    @Override
    public final void setValue(Object obj) {
        // The argument is ignored, so the value always mirrors the current system setting.
        checked = AirplaneModePreference.isAirplaneModeOn(context);
    }

    @Override
    protected final void apply() {
        boolean currentValue = AirplaneModePreference.isAirplaneModeOn(context);

        // Skipping equal values avoids a redundant write and broadcast, e.g. checked true while
        // the setting is already 1.
        if (currentValue != checked) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, checked ? 1 : 0);

            // Post the intent
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", checked);
            context.sendBroadcast(intent);
        }
    }

    public static final String KEY = "toggle_airplane";
}
