/*
 * Dialog button listener with an empty body, so the dialog's own dismissal is all that happens.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

/**
 * Cancel handler of the save dialog; nothing is saved.
 */
final class LatLonCancelListener implements DialogInterface.OnClickListener {
	private LatLonLocationActivity activity;

	LatLonCancelListener(LatLonLocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
