/*
 * Dialog button handler for the locations list whose click does nothing, so pressing it changes no
 * state.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

final class ListCancelListener implements DialogInterface.OnClickListener {
    private ListLocationsActivity activity;

    ListCancelListener(ListLocationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
