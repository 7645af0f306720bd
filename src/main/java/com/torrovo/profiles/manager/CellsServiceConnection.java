/*
 * Connects the cells activity to the auto-save service. On connect it takes the service from the
 * binder, registers the activity for cell change callbacks and refreshes the note; on disconnect
 * it unregisters the listener and clears the reference.
 */
package com.torrovo.profiles.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CellsServiceConnection implements ServiceConnection {
    private CellsLocationActivity activity;

    CellsServiceConnection(CellsLocationActivity cellsLocationActivity) {
        this.activity = cellsLocationActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other binder fails the cast.
        this.activity.autoSaveService = ((ServiceBinder)service).service;
        
        // when service has a location update, let activity know to refresh message
        this.activity.autoSaveService.setCellChangeListener(this.activity);
        this.activity.refreshAutoSaveNote();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The listener is cleared before the field is nulled, since this call goes through that
        // field.
        this.activity.autoSaveService.setCellChangeListener(null);
        this.activity.autoSaveService = null;
    }

}
