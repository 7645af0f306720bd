/*
 * Keeps a Bluetooth check box in step with the adapter through the shared BluetoothStateManager.
 * start reads the current state, registers a receiver for adapter state broadcasts and becomes the
 * preference's change listener; stop undoes both, so it must follow a matching start. A click
 * disables the preference and asks the manager to switch, and updateState re-enables it, subject
 * to its dependency, once a later broadcast reports ON or OFF.
 */
package com.android.settings.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.preference2.Preference;
import android.preference2.PreferenceChangeListener;
import android.text.TextUtils;

import com.torrovo.profiles.R;

/**
 * An instance of BluetoothController controls a BluetoothPreference,
 * responding to input events and state updates accordingly.
 *
 */
public final class BluetoothController implements PreferenceChangeListener {

    /**
     * The BluetoothPreference the controller is controlling.
     */
    private final BluetoothPreference preference;
    
    /**
     * The Bluetooth state manager.
     */
    final BluetoothStateManager manager;
    
    /**
     * The summary.
     */
    private final CharSequence summary;

    /**
     * A broadcast receiver for intents.
     */
    private final BroadcastReceiver receiver = new BluetoothPreferenceReceiver(this);
    
    /**
     * The context.
     */
    private final Context context;

    /**
     * Constructor.
     * 
     * @param context The context.
     * @param preference The BluetoothPreference.
     */
    public BluetoothController(Context context, BluetoothPreference preference) {
        this.context = context;
        this.preference = preference;
        // The summary from the layout is kept so it can be restored when the adapter turns off
        // after being cleared while on.
        this.summary = preference.getSummary();
        this.manager = BluetoothStateManager.getInstance(context);

        // Without a manager the preference stays disabled, and start, stop and onPreferenceChange
        // do nothing.
        if (this.manager == null) {
            preference.setEnabled(false);
        }
    }

    /**
     * Updates the preference to show the given Bluetooth state.
     * 
     * @param state
     *            the Bluetooth state to show.
     */
    void updateState(int state) {
        Preference dependency = null;
        // In a stable state the summary shows only while the adapter is off, and the preference is
        // enabled unless a dependency preference asks its dependents to be disabled.
        if (state == BluetoothDeviceProxy.STATE_OFF || state == BluetoothDeviceProxy.STATE_ON) {
            this.preference.setSummary(
                    state == BluetoothDeviceProxy.STATE_OFF ? summary : null);

            String key = this.preference.getDependency();
            if (!TextUtils.isEmpty(key)) {
                dependency =
                        this.preference.getPreferenceManager().findPreference(key);
            }
            this.preference.setEnabled(dependency == null
                    || !dependency.shouldDisableDependents());
        } else {
            // Transitional states change only the summary; the enabled flag stays as the click or
            // start left it, normally false.
            if (state == BluetoothDeviceProxy.STATE_TURNING_ON ||
                    state == BluetoothDeviceProxy.STATE_TURNING_OFF) {
                preference.setSummaryResource(state == BluetoothDeviceProxy.STATE_TURNING_ON ?
                                                    R.string.wifi_starting : R.string.wifi_stopping);
            } else {
                // Any other value, such as the unknown state -1000, shows an error and re-enables
                // the preference.
                preference.setSummaryResource(R.string.wifi_error);
                preference.setEnabled(true);
            }
        }
    }

    public final void start() {
        if (this.manager != null) { // if BLUETOOTH available.
            int state = this.manager.getState();
            this.preference.setEnabled(state == BluetoothDeviceProxy.STATE_ON
                    || state == BluetoothDeviceProxy.STATE_OFF);
            updateState(state);

            this.context.registerReceiver(
                    this.receiver,
                    new IntentFilter(BluetoothDeviceProxy.ACTION_STATE_CHANGED));
    
            this.preference.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public final boolean onPreferenceChange(Object newValue) {
        boolean value = true;

        if (this.manager != null) {
            value = ((Boolean) newValue).booleanValue();
            int state = this.manager.getState();

            // A click during a transition switches nothing, yet true is still returned.
            if (state == BluetoothDeviceProxy.STATE_OFF
                        || state == BluetoothDeviceProxy.STATE_ON) {
                this.preference.setEnabled(false);
                this.manager.setBluetoothEnabled(value);
            }
        }

        return true;
    }

    public final void stop() {
        if (this.manager != null) {
            // unregisterReceiver throws if the receiver was never registered, so stop assumes
            // start ran first.
            this.context.unregisterReceiver(this.receiver);
            this.preference.setOnPreferenceChangeListener(null);
        }
    }
}
