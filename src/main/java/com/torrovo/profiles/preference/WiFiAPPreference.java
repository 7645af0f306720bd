/*
 * Checkbox preference that captures and applies the Wi-Fi hotspot state for a profile. ValueHolder
 * finds WifiManager's getWifiApState by reflection and fills the checked flag from the live state.
 * Applying asks ProfileApplier for a change only when the wanted state differs. The preference is
 * offered only on firmware that Environment2 marks as CyanogenMod or CM-based, and only if the
 * method was found.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import java.lang.reflect.Method;

public class WiFiAPPreference extends CheckBoxPreference {
    public static String ACTIVE_KEY = "wifi_ap.active";

    public WiFiAPPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKey("wifi_ap");
    }

    @Override
    protected final BooleanPreference createValueHolder() {
        return new ValueHolder(getContext());
    }

public static class ValueHolder extends BooleanPreference {
    private Method getWifiApStateMethod;

    public ValueHolder(Context context) {
        super("wifi_ap", context, R.string.wifi_ap_short);
        try {
            // A missing method leaves the field null, which makes isAvailable false.
            getWifiApStateMethod = WifiManager.class.getMethod("getWifiApState");
        } catch (Throwable t) {
            Log.w("WiFiAPPreference", "Could not get getWifiApState method, cause" + t.toString());
        }
    }

    public ValueHolder(Context context, SharedPreferences prefs) {
        this(context);
        // Runs the plain constructor first, then attaches the given preferences.
        preferences = prefs;
    }

    private boolean isWifiApEnabled(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // Only states 3 and 2 count as enabled; a null manager or any reflection failure
                // gives false.
                int state = ((Integer) getWifiApStateMethod.invoke(wifiManager)).intValue();
                return state == 3 || state == 2;
            }
        } catch (Throwable t) {
            Log.w("WiFiAPPreference", "Could not get getWifiApState method, cause" + t.toString());
        }

        return false;
    }

    @Override
    public final void setValue(Object val) {
        checked = isWifiApEnabled(context);
    }

    @Override
    public final boolean isAvailable() {
        return (Environment2.isCyanogenMod || Environment2.cmBasedFirmware) ? (getWifiApStateMethod != null) : false;
    }

    @Override
    protected final void apply() {
        // Skips the request when unavailable or already in the wanted state; the change itself is
        // carried out by ProfileApplier.
        if (isAvailable() && checked != isWifiApEnabled(context)) {
            ProfileApplier.requestSettingChange(context, 13);
        }
    }
}
}
