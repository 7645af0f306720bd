/*
 * Opens the profiles screen with the "create" extra set to true; the held activity serves only to
 * build and start the intent.
 */
package com.torrovo.profiles.manager;

import android.content.Intent;
import android.view.View;

import com.torrovo.profiles.profile.ProfilesActivity;

final class CreateProfileClickListener implements android.view.View.OnClickListener
{
	private ActivateProfileActionActivity activity;

	CreateProfileClickListener(ActivateProfileActionActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(View button)
	{
		Intent intent = new Intent(activity, ProfilesActivity.class);
		intent.putExtra("create", true);
		activity.startActivity(intent);
	}
}
