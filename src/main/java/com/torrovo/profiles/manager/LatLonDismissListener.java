/*
 * Button listener with an empty body; closing the dialog is left to the dialog itself.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

/**
 * OK handler of the guidelines dialog; the dialog just closes.
 */
final class LatLonDismissListener implements DialogInterface.OnClickListener {
	private LatLonLocationActivity activity;

	LatLonDismissListener(LatLonLocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
