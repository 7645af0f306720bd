/*
 * Opens LatLonLocationActivity with the "location" extra set to "new", started from the location
 * condition screen.
 */
package com.torrovo.profiles.manager;

import android.content.Intent;
import android.view.View;

final class NewLocationClickListener implements android.view.View.OnClickListener
{
	private LocationConditionActivity activity;

	NewLocationClickListener(LocationConditionActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(View button)
	{
		Intent intent = new Intent(activity, LatLonLocationActivity.class);
		intent.putExtra("location", "new");
		activity.startActivity(intent);
	}
}
