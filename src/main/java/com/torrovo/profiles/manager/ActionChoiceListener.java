/*
 * Handles a choice from an operator dialog. It maps the picked row to an operator code, stores it
 * on the owning preference's condition, restyles the button and saves the rule.
 */
package com.torrovo.profiles.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

final class ActionChoiceListener implements DialogInterface.OnClickListener {
    private final Button button;
    private final Context context;
    private RuleOperatorPreference owner;

    ActionChoiceListener(RuleOperatorPreference ruleOperatorPreference, Button button,
            Context context) {
        this.owner = ruleOperatorPreference;
        this.button = button;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Row 0 maps to 3, row 1 maps to 2, and any other row falls back to 1; for example,
        // which=1 stores 2.
        short operator = 1;
        if ( which == 0 ) {
            operator = 3;
        } else if ( which == 1 ) { 
            operator = 2; 
        }
        this.owner.condition.operator = operator;
        RuleOperatorPreference.setOperatorStyle(this.button, this.owner.condition.operator);
        // The save comes after the condition update, so the stored rule carries the new operator;
        // the dialog closes only after the save returns.
        this.owner.activity.rulesManager.saveRule(this.context, this.owner.activity.rule);
        dialog.dismiss();
    }
}
