/*
 * Boolean setting bound to the Wi-Fi radio: setValue reads the radio state into checked, and apply
 * switches the radio to checked, first waiting for it to settle when airplane mode may be
 * changing.
 */
package com.android.settings.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference2.BooleanPreference;

import com.torrovo.profiles.R;

/**
 * Boolean preference that applies its value to the Wi-Fi radio.
 */
public final class WifiToggle extends BooleanPreference {

    private final WifiManager wifiManager;

    /**
     * True when the same profile run may also switch airplane mode, which is applied just before
     * and makes the radio change state on its own.
     */
    private final boolean airplane;

    public WifiToggle(Context context) {
        // No shared preferences and no airplane wait; this is the form the Wi-Fi check box uses as
        // its value holder.
        this(context, null, false);
    }

    public WifiToggle(Context context, SharedPreferences prefs, boolean airplane) {
        super(KEY, context, prefs, R.string.wifi_quick_toggle_title);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.airplane = airplane;
    }

    /**
     * The argument is ignored; the value mirrors the radio, counting turning on as on.
     */
    @Override
    public final void setValue(Object obj) {
        int state = wifiManager.getWifiState();
        checked = state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
    }

    @Override
    protected final void apply() {
        // After an airplane mode switch the radio may still be settling: wait up to 10 s for it.
        for (int i = 0; airplane && i < 10 && isChanging(); i++) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                break;
            }
        }
        // A request is sent only when the radio differs; isWifiEnabled counts ENABLING as off,
        // unlike setValue.
        if (wifiManager.isWifiEnabled() != checked) {
            wifiManager.setWifiEnabled(checked);
        }
    }

    private boolean isChanging() {
        int state = wifiManager.getWifiState();
        return state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING;
    }

    public static final String KEY = "toggle_wifi";
}
