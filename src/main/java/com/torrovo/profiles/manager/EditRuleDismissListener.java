/*
 * Dialog click listener with an empty handler, so pressing its button triggers only the dialog's
 * default handling.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

final class EditRuleDismissListener implements DialogInterface.OnClickListener{
    private EditRuleActivity activity;
    
    EditRuleDismissListener(EditRuleActivity activity){
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog,
            int which) {
    }    
}
