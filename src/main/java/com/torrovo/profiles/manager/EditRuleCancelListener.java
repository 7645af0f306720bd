/*
 * Treats cancelling a dialog opened from EditRuleActivity as cancelling the edit, by delegating to
 * EditRuleActivity.cancelEditing.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

final class EditRuleCancelListener implements DialogInterface.OnCancelListener{
    private EditRuleActivity activity;
    
    EditRuleCancelListener(EditRuleActivity activity){
        this.activity = activity;
    }
    
    public final void onCancel(DialogInterface dialog) {
        EditRuleActivity.cancelEditing(activity);
    }    
}
