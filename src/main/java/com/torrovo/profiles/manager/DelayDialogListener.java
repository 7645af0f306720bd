/*
 * Applies the number typed into a delay dialog to the rule being edited, as either its activation
 * or its deactivation delay. It then saves the rule and refreshes the editing screen.
 */
package com.torrovo.profiles.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

final class DelayDialogListener implements DialogInterface.OnClickListener{
    private EditRuleActivity activity;
    private final DelayType delayType;
    
    DelayDialogListener(EditRuleActivity activity, DelayType delayType){
        this.activity = activity;
        this.delayType = delayType;
    }

    public final void onClick(DialogInterface dialog, int which) {
        EditText editText = (EditText)((Dialog)dialog).findViewById(R.id.text_edit);

        try{
            long delay = Long.parseLong( editText.getText().toString() );
            // The text is in seconds and the rule stores milliseconds, so "30" becomes 30000.
            delay *= 1000;
            
            if(this.delayType==DelayType.ACTIVATION)
                this.activity.rule.activateDelay = delay; 
            else
                this.activity.rule.deactivateDelay = delay;
            
            // Resets delayTimer to 0 before saving, so the saved rule carries no leftover timer
            // value.
            activity.rule.delayTimer = 0;
            this.activity.rulesManager.saveRule(this.activity, this.activity.rule);            
            this.activity.refreshPreferences();
        }
        catch(NumberFormatException e){
            // Empty or non-numeric text leaves the rule unchanged and unsaved, and the error is
            // logged only in debug mode.
            if(Environment2.debugLogging){
                ProfileStorage.logException("Error defining rule delay", e);
            }
        }        
    }    
}
