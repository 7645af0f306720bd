/*
 * Dialog button handler that starts LicenseGate's market intent only when some activity can handle
 * it, and otherwise shows the gate's no-market toast instead.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenSettingsClickListener implements android.content.DialogInterface.OnClickListener
{
	private LicenseGate owner;

	OpenSettingsClickListener(LicenseGate gate)
	{
		owner = gate;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		Intent marketIntent = LicenseGate.getMarketIntent();
		if(owner.hasActivityFor(marketIntent))
			owner.context.startActivity(marketIntent);
		else
			owner.showNoMarketToast();
	}
}
