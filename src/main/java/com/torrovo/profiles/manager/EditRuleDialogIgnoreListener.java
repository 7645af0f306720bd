/*
 * Dialog click listener that does nothing, so a button using it gets only the dialog's own default
 * handling.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

final class EditRuleDialogIgnoreListener implements DialogInterface.OnClickListener{
    private EditRuleActivity activity;
    
    EditRuleDialogIgnoreListener(EditRuleActivity activity){
        this.activity = activity;
    }
    
    public final void onClick(DialogInterface dialog,
            int which) {
    }    
}
