/*
 * Handles confirmation of the cell nickname dialog. It reads the typed nickname, normalizes it
 * into the activity's location id, announces it with a toast, saves the location and refreshes the
 * list.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.RuleItem;

final class CellsNicknameListener implements DialogInterface.OnClickListener {
    private final View view;
    private final CheckBox checkBox;
    private CellsLocationActivity activity;

    CellsNicknameListener( CellsLocationActivity cellsLocationActivity, View view,
            CheckBox checkBox) {
        this.activity = cellsLocationActivity;
        this.view = view;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EditText nicknameEdit = (EditText)this.view.findViewById(R.id.cellsnickname_edit);
        // The id is stored on the activity before the toast, so the toast shows the normalized
        // value rather than the raw text.
        this.activity.locationId = RuleItem.normalizeId(nicknameEdit.getText().toString());
        
        Toast.makeText(this.activity, this.activity.getString(R.string.saving_as)+this.activity.locationId, Toast.LENGTH_SHORT).show();
        
        // if set as automatic update ID
        boolean autoUpdate = this.checkBox == null ? false : this.checkBox.isChecked();
        this.activity.saveLocation(autoUpdate);
        
        this.activity.refreshList();
    }

}
