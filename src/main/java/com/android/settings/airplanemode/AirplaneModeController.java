package com.android.settings.airplanemode;

import android.content.Context;
import android.content.Intent;
import android.preference2.PreferenceChangeListener;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torrovo.profiles.R;

/**
 * Listens to service state changes and sets up airplane mode.
 */
public final class AirplaneModeController implements PreferenceChangeListener {

    /**
     * The AirplaneModePreference.
     */
    final AirplaneModePreference preference;

    /**
     * The context.
     */
    final Context context;

    /**
     * The phone state listener.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * The telephony manager.
     */
    private TelephonyManager telephonyManager;

    /**
     * Constructor.
     * 
     * @param context
     *                               The context.
     * @param preference 
     *                               The airplane mode preference.
     */
    public AirplaneModeController(
            Context context,
            AirplaneModePreference preference) {

        // The listener only reads the fields inside callbacks, and those start after register(),
        // so it can be built before the fields are set.
        this.phoneStateListener = new AirplaneServiceStateListener(this);

        this.context = context;
        this.preference = preference;
        this.telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

    }

    /**
     * Starts listening to service state and preference changes.
     */
    public final void register() {
        // Pair with unregister(), which stops callbacks by passing the same listener with
        // LISTEN_NONE.
        this.telephonyManager.listen(this.phoneStateListener,
                PhoneStateListener.LISTEN_SERVICE_STATE);
        this.preference.setOnPreferenceChangeListener(this);
    }

    @Override
    public final boolean onPreferenceChange(Object newValue) {
        // The new value must be a Boolean, or the cast throws ClassCastException.
        boolean enabled = ((Boolean) newValue).booleanValue();
        
        // Disable button for while toggling.
        preference.setEnabled(false);
        // The preference stays disabled until the service state listener reports the next change.
        preference.setSummaryResource(enabled ? R.string.airplane_mode_turning_on
                                    : R.string.airplane_mode_turning_off);

        // Update the setting.
        Settings.System.putInt(
                context.getContentResolver(), 
                Settings.System.AIRPLANE_MODE_ON, 
                enabled ? 1 : 0);

        // Post the intent
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabled);
        context.sendBroadcast(intent);
        // Returning true lets the preference accept the new value.
        return true;
    }

    /**
     * Stops listening to service state and preference changes.
     */
    public final void unregister() {
        // The click listener is detached first, so a click during teardown no longer writes the
        // setting.
        this.preference.setOnPreferenceChangeListener(null);
        this.telephonyManager.listen(this.phoneStateListener,
                PhoneStateListener.LISTEN_NONE);
    }
}
