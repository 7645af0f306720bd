/*
 * Starts the contact accessor's pick intent with request code 1, so the phone group screen
 * receives the picked contact in its activity-result callback.
 */
package com.torrovo.profiles.manager;

import android.view.View;

final class PickContactClickListener implements View.OnClickListener
{
	private PhoneGroupConditionActivity activity;

	PickContactClickListener(PhoneGroupConditionActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(View view)
	{
		activity.startActivityForResult(activity.contactAccessor.getPickIntent(), 1);
	}
}
