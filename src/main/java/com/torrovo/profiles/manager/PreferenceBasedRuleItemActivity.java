/*
 * Base for rule-item editors built on a preference screen. onCreate finds the rule from the
 * "rule_uid" extra and looks up "item_uid" both as a condition and as an action. It then wires OK
 * and Cancel, sets up the invert checkbox, loads the preference XML and calls setUpPreferences.
 * Last, it calls onLoadItem on a fresh start or onLoad with saved state, and subclasses supply
 * these hooks plus the store and save callbacks.
 */
package com.torrovo.profiles.manager;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Action;
import com.torrovo.profiles.manager.rulesengine.Condition;
import com.torrovo.profiles.manager.rulesengine.OperatorCondition;
import com.torrovo.profiles.manager.rulesengine.ConditionMarker;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

public abstract class PreferenceBasedRuleItemActivity extends PreferenceActivity {

    Rule rule;
    /**
     * Holds the condition found for item_uid, and stays null when that id names an action instead.
     */
    OperatorCondition ruleItem;
    CheckBox inverseLogic;
    private Action actionItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_based_ruleitem);
        try {
            Long itemUid = ActivityExtras.getLongExtra(this, "item_uid");
            rule = RulesManager.getInstance().getRules().findRuleById(ActivityExtras.getLongExtra(this, "rule_uid").longValue());
            ruleItem = rule.findConditionById(itemUid.longValue());
            // The same uid is also tried as an action, so this editor serves either kind of item.
            actionItem = rule.findActionById(itemUid.longValue());
            // finish() only requests closing; onCreate keeps running below, so the later steps
            // must cope with null ruleItem and actionItem.
            if (ruleItem == null && actionItem == null) {
                finish();
            }
        } catch (Exception ex) {
            finish();
        }
        
        findViewById(R.id.ok).setOnClickListener(okListener);
        findViewById(R.id.cancel).setOnClickListener(cancelListener);
        inverseLogic = (CheckBox) findViewById(R.id.inverse_logic);
        if (inverseLogic != null && ruleItem != null) {
            // The invert option is visible only for conditions that are ConditionMarker instances,
            // and its check mirrors isInverted.
            inverseLogic.setVisibility(ruleItem instanceof ConditionMarker ? View.VISIBLE : View.GONE);
            inverseLogic.setChecked(ruleItem.isInverted());
        }
        
        addPreferencesFromResource(R.xml.calendar_condition);

        setUpPreferences();

        if (savedInstanceState == null) {
            // With no saved state the item itself seeds the fields: the condition if one was
            // found, otherwise the action.
            onLoadItem(ruleItem == null ? actionItem : ruleItem);
        } else {
            onLoad(savedInstanceState);
        }
        
    }

    protected abstract void onRuleSaved();

    protected abstract void onStoreFields();
    
    protected abstract void onLoad(Bundle savedInstanceState);

    protected abstract void setUpPreferences();

    private View.OnClickListener okListener = new PreferenceRuleSaveListener(this);

    private View.OnClickListener cancelListener = new PreferenceRuleOkListener(this);

    protected abstract void onLoadItem(Condition cond);

}
