/*
 * Refreshes an ActivateProfileActivity's list adapter and discards its dialog 2. Because it
 * touches the activity's views, it belongs on the UI thread.
 */
package com.torrovo.profiles.profile;

final class RefreshWidgetListRunnable implements Runnable {
	private ActivateProfileActivity activity;

	RefreshWidgetListRunnable (ActivateProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The adapter may not exist yet, so null is skipped.
		if (this.activity.adapter != null) {
			this.activity.adapter.notifyDataSetChanged();
		}
		// removeDialog discards dialog 2 rather than hiding it, so it is rebuilt on the next
		// showDialog(2).
		this.activity.removeDialog(2);
	}
}
