/*
 * Saves the Wi-Fi location being edited. It normalizes the entered name and takes the access point
 * from the text field when manual entry is chosen. It then creates or updates the location, stores
 * it through the rules manager and closes the screen.
 */
package com.torrovo.profiles.manager;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.torrovo.profiles.manager.rulesengine.RuleItem;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.WifiLocation;

final class WifiSaveListener implements View.OnClickListener {
    private WifiLocationsActivity activity;

    WifiSaveListener(WifiLocationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String locationName = RuleItem.normalizeId(this.activity.nameEdit.getText().toString());
        // manual entry takes the access point name from the text field
        if (this.activity.inputMethodSpinner.getSelectedItemPosition() == 1 ) {
            this.activity.selectedSsid = this.activity.apNameEdit.getText().toString();
        }

        // Without an access point the toast is shown and the screen stays open with nothing saved.
        if (TextUtils.isEmpty(this.activity.selectedSsid)) {
            Toast.makeText(activity, "Please select Access Point", Toast.LENGTH_LONG).show();
            return;
        }

        // New locations get a fresh WifiLocation; existing ones are edited in place. On a rename,
        // the old entry is removed while getValue still returns the old name, before setValue
        // replaces it.
        if ( this.activity.isNewLocation()) { 
            this.activity.location = new WifiLocation(locationName, this.activity.selectedSsid);
        } else {
            // check for rename
            if ( !locationName.equals(this.activity.location.getValue())) {
                // remove old location
                RulesManager.getInstance().removeLocation(this.activity.getApplicationContext(), this.activity.location.getValue());
            }
            
            // save location
            this.activity.location.setValue(locationName);
            this.activity.location.setSsid(this.activity.selectedSsid);
        }

        // The save runs for both new and edited locations, before the screen finishes.
        RulesManager.getInstance().saveLocation(this.activity, this.activity.location);

        // completed!
        this.activity.finish();
    }
}
