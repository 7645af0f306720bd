package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

public class WiFiAPPreference extends CheckBoxPreference {
    public static String ACTIVE_KEY = "wifi_ap.active";

    public WiFiAPPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The key is fixed here, and ACTIVE_KEY is built from the same "wifi_ap" prefix.
        setKey("wifi_ap");
    }

    @Override
    protected final BooleanPreference createValueHolder() {
        return new WiFiAPPreference$ValueHolder(getContext());
    }
}
