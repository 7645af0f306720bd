/*
 * Positive-button listener of the add dialog: each click saves a new Profile filled from the
 * dialog's fields through ProfilesActivity.saveProfile, ignoring whether it saved.
 */
package com.torrovo.profiles.profile;

import android.app.Dialog;
import android.content.DialogInterface;

final class SaveProfileListener implements DialogInterface.OnClickListener {
	private ProfilesActivity activity;
	
	SaveProfileListener(ProfilesActivity activity) { 
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		Profile profile = new Profile();
		ProfilesActivity.saveProfile(activity, (Dialog) dialog, profile);
	}
}
