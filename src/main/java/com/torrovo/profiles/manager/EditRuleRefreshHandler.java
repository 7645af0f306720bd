/*
 * While the rule's timer is active, refreshes EditRuleActivity's preferences once a second, driven
 * by a single delayed message 0.
 */
package com.torrovo.profiles.manager;

import android.os.Handler;
import android.os.Message;

final class EditRuleRefreshHandler extends Handler{
    private EditRuleActivity activity;
    
    EditRuleRefreshHandler(EditRuleActivity activity){
        this.activity = activity;
    }
    
    public final void scheduleRefresh(){
        // Skips when a message is already pending, so at most one refresh is queued however often
        // this is called.
        if(!hasMessages(0))
            sendEmptyMessageDelayed(0, 1000L);
    }
    
    public final void handleMessage(Message msg) {
        switch(msg.what)
        {
        case 0:
            activity.refreshPreferences();
            // Reschedules itself, so the refreshes stop on their own once the timer is no longer
            // active.
            if(activity.rule.isTimerActive())
                scheduleRefresh();
            break;
        }
    }
}
