/*
 * Closes a PreferenceBasedRuleItemActivity without saving. Before closing, it removes the rule
 * item from the rule if that item exists and is still disabled.
 */
package com.torrovo.profiles.manager;

import android.view.View;

final class PreferenceRuleOkListener implements View.OnClickListener {

    private PreferenceBasedRuleItemActivity activity;
    
    PreferenceRuleOkListener(PreferenceBasedRuleItemActivity activity){
        this.activity = activity;
    }    
    
    public final void onClick(View v) {
        if(activity.ruleItem!=null && !activity.ruleItem.isEnabled()){
            activity.rule.onRemoved(activity.ruleItem);
        }
        
        activity.finish();
    }
}
