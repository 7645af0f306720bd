/*
 * Applies the rename dialog to the selected location. The trimmed text from the name field renames
 * it through the rules engine, the selection follows the new name and the list refreshes.
 */
package com.torrovo.profiles.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.torrovo.profiles.R;

final class ListRenameListener implements DialogInterface.OnClickListener {
    private ListLocationsActivity activity;

    ListRenameListener( ListLocationsActivity listLocationsActivity) {
        this.activity = listLocationsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Dialog renameDialog = (Dialog)dialog;
        // Nothing happens when no location is selected.
        if (this.activity.selectedLocation != null) {
            EditText editText = (EditText)renameDialog.findViewById(R.id.rule_name_edit);
            String newName = editText.getText().toString();
            if (newName != null) {
                newName = newName.trim();
            }
            // Blank input is ignored, so "  Home " renames to "Home" while "   " leaves the
            // location unchanged.
            if (!TextUtils.isEmpty(newName)) {
                this.activity.rulesEngine.renameLocation(this.activity.getApplicationContext(), this.activity.selectedLocation, newName);
                // Updating selectedLocation keeps the selection on the entry under its new name.
                this.activity.selectedLocation = newName;
                this.activity.refreshList();
            }
        }
    }

}
