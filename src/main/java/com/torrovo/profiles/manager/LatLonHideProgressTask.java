/*
 * Runnable posted to the activity's handler so the status panel is changed on the UI thread.
 */
package com.torrovo.profiles.manager;

import android.view.View;

/**
 * Hides the "waiting for location" panel.
 */
final class LatLonHideProgressTask implements Runnable {
	private LatLonLocationActivity activity;

	LatLonHideProgressTask(LatLonLocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.statusPanel.setVisibility(View.GONE);
	}
}
