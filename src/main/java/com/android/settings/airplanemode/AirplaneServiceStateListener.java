package com.android.settings.airplanemode;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.torrovo.profiles.R;

/**
 * Listens to service state changes and updates the airplane mode preference summary.
 */
final class AirplaneServiceStateListener extends PhoneStateListener {
    private AirplaneModeController controller;

    /**
     * Constructor.
     * 
     * @param controller The controller owning the preference.
     */
    AirplaneServiceStateListener(
            AirplaneModeController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        // The summary is cleared while the radio reports power off and shown otherwise.
        final boolean poweredOff =
            serviceState.getState() == ServiceState.STATE_POWER_OFF;
        controller.preference.setSummary(
                        poweredOff ? 
                                null : 
                                controller.context.getString(R.string.airplane_mode_summary));
        // Re-enables the preference that the controller disabled while toggling, on any service
        // state change.
        controller.preference.setEnabled(true);
    }
}
