/*
 * Dialog button handler for the cells screen whose click does nothing, so that button changes no
 * activity state.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

final class CellsCancelListener implements DialogInterface.OnClickListener {
    private CellsLocationActivity activity;

    CellsCancelListener( CellsLocationActivity cellsLocationActivity) {
        this.activity = cellsLocationActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // do nothing
    }

}
