package com.torrovo.profiles.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.torrovo.profiles.manager.rulesengine.Condition2;

/**
 * Applies the operator picked in the dialog to the rule condition and saves the rule at once.
 */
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
        Condition2 state = this.owner.state;
        // Choice 0 maps to 3, choice 1 to 2, any other index to 1.
        short s = 1;
        if ( which == 0 ) {
            s = 3;
        } else if ( which == 1 ) { 
            s = 2; 
        }
        state.operator = s;
        // Restyle the button from the stored operator, then persist the rule before closing.
        RuleOperatorPreference.setOperatorStyle(this.button, this.owner.state.operator);
        this.owner.activity.rulesManager.saveRule(this.context, this.owner.activity.rule);
        dialog.dismiss();
    }
}
