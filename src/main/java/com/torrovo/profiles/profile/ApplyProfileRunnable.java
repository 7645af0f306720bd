/*
 * Applies a profile choice from the activity: it counts one more use of the profile, toggles it
 * (action 0) or activates it exclusively (action 1), re-sorts the active profiles, refreshes the
 * activity and may close it. Any other action code still counts the use and refreshes.
 */
package com.torrovo.profiles.profile;

import android.view.Window;

import com.torrovo.profiles.manager.rulesengine.Environment2;

final class ApplyProfileRunnable implements Runnable {

	private final Profile profile;
	
	private final int action;

	private ActivateProfileActivity activity;

	ApplyProfileRunnable (ActivateProfileActivity activity, Profile profile, int action) {
		this.activity = activity;
		this.profile = profile;
		this.action = action;
	}

	@Override
	public final void run() {
		this.profile.frequency++;
		Window window = this.activity.getWindow();
		ProfileManager profileManager = ProfileManager.getInstance(activity);
		switch (this.action) {
			case 0: {
				profileManager.toggleProfile(activity, window, this.profile);
				break;
			}
			case 1: {
				profileManager.activateExclusively(activity, window, this.profile);
			}
		}
		// Sorting comes before refresh so the activity redraws from the updated order.
		profileManager.sortActiveProfiles();
		this.activity.refresh();
		// When the widget auto-close setting is on, the activity closes after applying.
		if (Environment2.widgetAutoClose) {
			this.activity.finish();
		}
	}
}
