/*
 * A condition that holds while the environment reports a call number, optionally inverted, and
 * supplies the type key, view id, flag bit, summary, editor activity and title for it.
 */
package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.InCallConditionActivity;

public final class ActiveCallCondition extends ContactCondition implements ConditionMarker {
        
	public ActiveCallCondition() {
		// The default condition is built with the "<any number>" parameter.
		super("<any number>");
	}
        
	public ActiveCallCondition(String params) {
		super(params);
	}
	
	@Override
	public final String getType() {
		return "activeCall";
	}

	@Override
	public final int getViewId() {
		return R.id.active_call_condition;
	}

	@Override
	public final boolean isSatisfied() {
		// Returns the inherited lastResult instead of evaluating again.
		return lastResult;
	}
        
	@Override
	protected final boolean evaluate(Environment2 env) {
		// A non-null call number counts as an active call; inverted flips the result, so with no
		// call and inverted set the condition is true.
		boolean matched = (env.getCallNumber() != null);
		return (inverted ? ! matched : matched);
	}
        
	@Override
	public final long getFlags() {
		// 8 is bit 3, named INCOMING_CALL in RuleManager; refreshFlags puts rules with this bit
		// into flaggedRules for fireRules.
		return 8L;
	}
        
	@Override
	public final String getSummary() {
		return AppInitializer.getString(R.string.active_call_summary);
	}

	@Override
	public final Class getActivityClass() {
		return InCallConditionActivity.class;
	}

	@Override
	public final String getDetails() {
		return AppInitializer.getString(inverted ? R.string.active_call_not_title : R.string.active_call_title); 
	}
}
