/*
 * Click handler that asks the activity to show its managed dialog with id 3.
 */
package com.torrovo.profiles.profile;

import android.view.View;

final class ShowColorDialogListener implements View.OnClickListener{

		private ProfilesActivity activity;

	ShowColorDialogListener (ProfilesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		this.activity.showDialog(3);
	}
}
