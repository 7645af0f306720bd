/*
 * Exposes background data as a sync switch that is on only when the connectivity service's
 * background-data flag and master auto-sync (read through MasterSyncReflector) are both on; writes
 * never change either flag here but pass a setting-change request to ProfileApplier.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.net.ConnectivityManager;

public final class BackgroundDataSetting extends SyncSetting {
    private ConnectivityManager connectivityManager;
    private Context context;
    private MasterSyncReflector masterSyncReflector;

    public BackgroundDataSetting(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        masterSyncReflector = MasterSyncReflector.getInstance();
        this.context = context;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // A request is sent only when the combined state differs from the wanted one, so asking
        // for the current state does nothing.
        if ((connectivityManager.getBackgroundDataSetting() && masterSyncReflector.isMasterSyncAutomatically()) != enabled) {
            ProfileApplier.requestSettingChange(context, 2);
        }
    }

    @Override
    public final boolean isEnabled() {
        return connectivityManager.getBackgroundDataSetting() && masterSyncReflector.isMasterSyncAutomatically();
    }
}
