/*
 * Dialog click listener whose handler is empty, leaving the click to the dialog's default
 * behaviour.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

final class EditRuleDialogNoOpListener implements DialogInterface.OnClickListener{
    private EditRuleActivity activity;
    
    EditRuleDialogNoOpListener(EditRuleActivity activity){
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog,
            int which) {
    }
}
