/*
 * Saves the edited rule item: it copies the form fields into the item, applies the inversion
 * checkbox to conditions, enables the item and saves the whole rule through RulesManager. It then
 * notifies the activity and closes it.
 */
package com.torrovo.profiles.manager;

import android.view.View;

import com.torrovo.profiles.manager.rulesengine.ConditionMarker;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

final class PreferenceRuleSaveListener implements View.OnClickListener {

    private PreferenceBasedRuleItemActivity activity;
    
    PreferenceRuleSaveListener(PreferenceBasedRuleItemActivity activity){
        this.activity = activity;
    }    
    
    public final void onClick(View v) {
    	//Persist state from UI
    	activity.onStoreFields();

    	// Inversion applies only to items that are a ConditionMarker, and only when the screen has
    	// the inversion checkbox.
    	if( activity.inverseLogic != null && activity.ruleItem != null && activity.ruleItem instanceof ConditionMarker ){
    		activity.ruleItem.setInverted( activity.inverseLogic.isChecked() );
    	}

    	// Marking the item enabled keeps PreferenceRuleOkListener from removing it later.
    	if (activity.ruleItem != null) activity.ruleItem.setEnabled(true);
    	RulesManager.getInstance().saveRule(activity, activity.rule);
        
        activity.onRuleSaved();
        activity.finish();
    }
}
