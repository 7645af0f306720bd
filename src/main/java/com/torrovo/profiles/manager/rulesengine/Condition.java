package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.content.Intent;

import java.util.Random;

/**
 * Base of every item of a rule: the conditions (OperatorCondition) and the actions (Action).
 */
public abstract class Condition {

	private static final Random random = new Random();

	protected long id = random.nextLong();
	protected Rule rule;
	private boolean enabled = true;

	/** 1 for actions, 2 for conditions. */
	public abstract int getTypeId();

	public final long getId() {
		return id;
	}

	public final void setRule(Rule rule) {
		this.rule = rule;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getFlags() {
		return 0;
	}

	public String getSummary() {
		return "";
	}

	public String getDetails() {
		return toString();
	}

	/** The editor activity, or null when the item has none. */
	public Class getActivityClass() {
		return null;
	}

	/** The menu item that adds this type, or -1 when the type may appear more than once. */
	public int getViewId() {
		return -1;
	}

	/** 3: the item joins the rule before its editor opens; plugins (4) join on OK. */
	public int getSortOrder() {
		return 3;
	}

	public Intent createIntent(Context context) {
		return getActivityClass() == null ? null : new Intent(context, getActivityClass());
	}
}
