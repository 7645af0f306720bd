/*
 * Runnable reading the activity's location overlay, map controller and handler; the panel is
 * hidden by posting hideProgressTask to the handler rather than directly.
 */
package com.torrovo.profiles.manager;

import com.google.android.maps.GeoPoint;

/**
 * Runs on the first location fix: centres the map on it unless a point is already selected, then
 * hides the "waiting for location" panel on the UI thread.
 */
final class LatLonCenterTask implements Runnable {
	private LatLonLocationActivity activity;

	LatLonCenterTask(LatLonLocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		GeoPoint me = activity.myLocation.getMyLocation();
		// A null fix skips centring but still hides the panel.
		if (me != null && activity.getSelectedPoint() == null) {
			activity.mapController.animateTo(me);
		}
		activity.handler.post(activity.hideProgressTask);
	}
}
