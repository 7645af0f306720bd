/*
 * On click, closes a BaseRuleItemActivity, first removing its rule item from the rule when that
 * item is still not enabled.
 */
package com.torrovo.profiles.manager;

import android.view.View;

final class BaseRuleSaveListener implements View.OnClickListener {

    private BaseRuleItemActivity activity;
    
    BaseRuleSaveListener(BaseRuleItemActivity activity){
        this.activity = activity;
    }    
    
    public final void onClick(View v) {
        if(!activity.ruleItem.isEnabled()){
            activity.rule.onRemoved(activity.ruleItem);
        }
        
        activity.finish();
    }
}
