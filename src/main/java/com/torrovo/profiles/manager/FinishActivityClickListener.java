/*
 * Dialog button handler that finishes the activity held by the given LicenseGate, whichever button
 * index was pressed.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

final class FinishActivityClickListener implements android.content.DialogInterface.OnClickListener
{
	private LicenseGate owner;

	FinishActivityClickListener(LicenseGate gate)
	{
		owner = gate;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		owner.activity.finish();
	}
}
