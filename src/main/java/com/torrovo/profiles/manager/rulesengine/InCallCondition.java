package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.InCallConditionActivity;

import java.util.Iterator;

/**
 * Holds during a call with a number of the chosen contacts or group, or any number.
 */
public final class InCallCondition extends ContactCondition implements ConditionMarker {

	public InCallCondition(String mode) {
		super(mode);
	}

	@Override
	public String getType() {
		return "inCall";
	}

	@Override
	protected boolean evaluate(Environment2 env) {
		boolean matched = false;
		if (env.hasCallNumber()) {
			if ("<any number>".equals(mode)) {
				matched = true;
			} else {
				String caller = env.getNormalizedCallNumber();
				for (Iterator i = numbers.iterator(); caller != null && i.hasNext() && !matched;) {
					matched = caller.startsWith((String) i.next());
				}
			}
		}
		// Inversion is applied here, inside evaluate.
		return inverted ? !matched : matched;
	}

	@Override
	public boolean isSatisfied() {
		return lastResult;
	}

	@Override
	public long getFlags() {
		return 8L;
	}

	@Override
	public String getDetails() {
		return buildLabel(R.string.call_from, R.string.call_not_from, R.string.any_call);
	}

	@Override
	public Class getActivityClass() {
		return InCallConditionActivity.class;
	}

	@Override
	public int getViewId() {
		return R.id.call_condition;
	}
}
