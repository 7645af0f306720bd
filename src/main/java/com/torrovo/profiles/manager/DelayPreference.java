/*
 * Rule screen entry for an activation or deactivation delay. Its title shows the configured delay
 * in seconds. Its summary shows either a fixed explanation or a live countdown while a delay timer
 * runs in the direction that applies, and isActive reports the same countdown condition.
 */
package com.torrovo.profiles.manager;

import android.content.Context;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Rule;

final class DelayPreference extends EditRuleActivity.RuleItemStatePreference {
    private DelayType delayMode;
    private Rule rule;

    public DelayPreference(Context context, Rule rule, DelayType delayMode) {
        super(context);
        
        this.delayMode = delayMode;
        this.rule = rule;

        this.setPersistent(false);
        this.setLayoutResource(R.layout.rule_tweak_item);

        
        // Delays are held in milliseconds and shown in whole seconds, so 30000 shows as 30.
        if (delayMode == DelayType.ACTIVATION) {
            // set how to handle delay for activation
            this.setKey("act_delay");
            this.setTitle(String.format(context.getString(R.string.activation_delay_title),
                    rule.activateDelay / 1000));
            // A countdown appears only while delayTimer is set, the delay is positive and the rule
            // is not yet active. Remaining seconds are delayTimer plus delay minus now, clamped at
            // 0, so a 30000 ms delay started 12000 ms ago shows 18.
            this.setSummary((rule.delayTimer <= 0) || (rule.activateDelay <= 0) || rule.isActive() ? context
                    .getText(R.string.activation_delay_summary)
                    : String.format(context.getString(R.string.rule_delay_countdown),
                            Math.max((rule.delayTimer + rule.activateDelay - System
                                    .currentTimeMillis()) / 1000, 0)));
        } else {
            this.setKey("deact_delay");
            this.setTitle( String.format(context.getString(R.string.deactivation_delay_title),
                    rule.deactivateDelay / 1000));
            // Deactivation mirrors activation, but its countdown shows only while the rule is
            // active.
            this.setSummary((rule.delayTimer <= 0) || (rule.deactivateDelay <= 0)
                            || !rule.isActive() ? context
                            .getText(R.string.deactivation_delay_summary)
                    : String.format(context.getString(R.string.rule_delay_countdown),
                            Math.max((rule.delayTimer + rule.deactivateDelay-System.currentTimeMillis()) / 1000, 0)));
        }
    }

    @Override
    protected final boolean isActive() {
        // True only while a positive delay timer is pending in this preference's direction.
        return rule.delayTimer > 0 && ((delayMode == DelayType.ACTIVATION && rule.activateDelay > 0 && !rule.isActive())
                || (delayMode == DelayType.DEACTIVATION && rule.deactivateDelay > 0 && rule.isActive()));
    }

}
