/*
 * Holds no per-entry state, so one instance can serve every entry: the clicked view is the only
 * detail passed on, together with the phone group screen.
 */
package com.torrovo.profiles.manager;

import android.view.View;

/**
 * Forwards every click, with its view, to removeContactEntry.
 */
final class PhoneGroupClickListener implements View.OnClickListener
{
	private PhoneGroupConditionActivity activity;

	PhoneGroupClickListener(PhoneGroupConditionActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(View view)
	{
		PhoneGroupConditionActivity.removeContactEntry(activity, view);
	}
}
