package com.torrovo.profiles.manager;

import android.content.DialogInterface;

/**
 * Empty handler: the click performs no action of its own.
 */
final class DialogDismissListener implements android.content.DialogInterface.OnClickListener
{
	private LicenseGate owner;

	DialogDismissListener(LicenseGate gate)
	{
		owner = gate;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
