/*
 * Receives license check outcomes and schedules the next check through an alarm on the license
 * gate. A pass in a beta build sets license mode 1 and resets a shared counter to 12. A failure
 * while connected in a full version decrements that counter and sets mode 2 once it has run out.
 * After a pass the next check is in 12 hours, after a failure in 3 minutes.
 */
package com.torrovo.profiles.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

final class LicenseCheckCallback implements LicenseCheckerCallback {
    private LicenseGate licenseChecker;

    LicenseCheckCallback( LicenseGate licenseGate) {
        this.licenseChecker = licenseGate;
    }

    /**
     * The delay is added to the current time, so the alarm receives an absolute time in
     * milliseconds.
     */
    private void scheduleNextCheck(long timeoutMillis) {
        long nextCheck = System.currentTimeMillis() + timeoutMillis; 
        
        if ( Environment2.debugLogging ) {
            ProfileStorage.logWithTimestamp("schedule next license check on: ", nextCheck);
        }
        
        this.licenseChecker.scheduleAlarm("com.torrovo.profiles.manager.CHECK_LICENSE", nextCheck);
    }

    @Override
    public final void allow() {
        if ( Environment2.debugLogging ) {
            ProfileStorage.logDebug("valid license has been found");
        }

        if (LicenseGate.isBetaVersion()) {
            if ( Environment2.debugLogging ) {
                ProfileStorage.logDebug(this.licenseChecker.context.getString(R.string.allow_full_use));
            }
            
            // Mode 1 and the counter value 12 are set only for beta builds; other builds keep
            // their current mode and counter.
            LicenseGate.setLicenseMode(1);
            Environment2.maxHistorySize = 12;
        }
        
        // schedule next license check
        scheduleNextCheck(43200000L);
    }

    @Override
    public final void applicationError(LicenseCheckerCallback.ApplicationErrorCode reason) {
        if ( Environment2.debugLogging ) {
            ProfileStorage.logMessage("Error during license check: ", reason.name());
        }
    }

    @Override
    public final void dontAllow() {
        if ( Environment2.debugLogging ) {
            ProfileStorage.logDebug("can't get valid license");
        }
        
        // if we have no connection then assume ok for now
        ConnectivityManager connectivityManager = (ConnectivityManager)this.licenseChecker.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        // Short-circuit evaluation means the counter is tested and decremented only when connected
        // and in a full version. From 12, failures 1 to 12 just decrement it, and the 13th
        // connected failure sees 0 and sets mode 2.
        if ( isConnected && LicenseGate.isFullVersion() && Environment2.maxHistorySize-- <= 0 ) {
            if ( Environment2.debugLogging ) {
                ProfileStorage.logDebug(this.licenseChecker.context
                        .getString(R.string.dont_allow_full_use));
            }
            
            // no longer allow normal use
            LicenseGate.setLicenseMode(2);
        }
        
        // perform check in a few minutes
        scheduleNextCheck(180000L);
    }

}
