/*
 * Connects a Wi-Fi check box to the Wi-Fi radio. start reads the current state, registers a
 * receiver for WIFI_STATE_CHANGED_ACTION and becomes the preference's change listener; each
 * broadcast passes the new state to updateState, which sets summary and enablement. A click
 * reaches onPreferenceChange, which disables the box and asks the radio to switch, and the
 * broadcasts that follow enable it again. stop must follow start, since unregistering a receiver
 * that is not registered throws.
 */
package com.android.settings.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.preference2.Preference;
import android.preference2.PreferenceChangeListener;
import android.text.TextUtils;

import com.torrovo.profiles.R;

/**
 * Controls a WifiPreference: switches the radio on clicks and shows its state.
 */
public final class WifiController implements PreferenceChangeListener {

    private final WifiPreference preference;

    private final WifiManager wifiManager;

    /**
     * Kept so the original summary can be restored while Wi-Fi is off.
     */
    private final CharSequence summary;

    private final Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as unknown and so shows the error summary.
            updateState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        }
    };

    public WifiController(Context context, WifiPreference preference) {
        this.context = context;
        this.preference = preference;
        this.summary = preference.getSummary();
        // Null means no Wi-Fi; the preference stays disabled and start, stop and clicks do nothing.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (this.wifiManager == null) {
            preference.setEnabled(false);
        }
    }

    /**
     * Settled states restore the summary when off, clear it when on, and re-enable the box unless
     * its dependency disables dependents; transitions show progress, anything else an error.
     */
    void updateState(int state) {
        if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
            // Example: DISABLED restores the summary captured at construction; ENABLED shows no
            // summary.
            preference.setSummary(state == WifiManager.WIFI_STATE_DISABLED ? summary : null);

            Preference dependency = null;
            String key = preference.getDependency();
            if (!TextUtils.isEmpty(key)) {
                // The dependency is looked up by key on each call, so a key with no matching
                // preference leaves the box enabled.
                dependency = preference.getPreferenceManager().findPreference(key);
            }
            preference.setEnabled(dependency == null || !dependency.shouldDisableDependents());
        } else if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING) {
            preference.setSummaryResource(state == WifiManager.WIFI_STATE_ENABLING
                    ? R.string.wifi_starting : R.string.wifi_stopping);
        } else {
            preference.setSummaryResource(R.string.wifi_error);
            // Enabled after an error so the box can be clicked again.
            preference.setEnabled(true);
        }
    }

    /**
     * Pair with stop(), which unregisters the receiver registered here.
     */
    public final void start() {
        if (wifiManager != null) {
            int state = wifiManager.getWifiState();
            // Clickable only in a settled state.
            preference.setEnabled(state == WifiManager.WIFI_STATE_ENABLED
                    || state == WifiManager.WIFI_STATE_DISABLED);
            updateState(state);

            context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            preference.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public final boolean onPreferenceChange(Object newValue) {
        if (wifiManager != null) {
            // Disabled until the next settled state arrives.
            preference.setEnabled(false);
            // newValue is the Boolean the preference proposes; a false return from setWifiEnabled
            // means the request was refused, so the error summary shows and the box is usable
            // again.
            if (!wifiManager.setWifiEnabled(((Boolean) newValue).booleanValue())) {
                preference.setSummaryResource(R.string.wifi_error);
                preference.setEnabled(true);
            }
        }
        // Always true, so the preference takes the new checked state even when the request fails.
        return true;
    }

    public final void stop() {
        if (wifiManager != null) {
            context.unregisterReceiver(receiver);
            preference.setOnPreferenceChangeListener(null);
        }
    }
}
