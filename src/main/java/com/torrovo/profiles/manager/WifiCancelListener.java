/*
 * Closes the Wi-Fi location screen when clicked, without saving anything.
 */
package com.torrovo.profiles.manager;

import android.view.View;

final class WifiCancelListener implements View.OnClickListener {
    private WifiLocationsActivity activity;

    WifiCancelListener( WifiLocationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
