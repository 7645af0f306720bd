/*
 * Dialog OK listener that reads the nickname from the dialog layout, normalises it, stores it as
 * the activity's location name and hands a NamedGeoLocation to the rules manager.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.NamedGeoLocation;
import com.torrovo.profiles.manager.rulesengine.RuleItem;

/**
 * Saves the selected point, with the radius of its circle, as a location under the entered
 * nickname. Nothing is saved without a selected point.
 */
final class LatLonSaveListener implements DialogInterface.OnClickListener {
	private final LatLonLocationActivity activity;
	private final View layout;

	LatLonSaveListener(LatLonLocationActivity activity, View layout) {
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Returning early also leaves the activity's location name unchanged.
		if (activity.getSelectedPoint() == null) return;
		EditText nicknameEdit = (EditText) layout.findViewById(R.id.cellsnickname_edit);
		// The normalised name is what the toast shows and what the location is saved under.
		activity.locationName = RuleItem.normalizeId(nicknameEdit.getText().toString());
		NamedGeoLocation loc = new NamedGeoLocation(activity.locationName, activity.getSelectedPoint());
		// Without a marker overlay the location keeps its default radius.
		if (activity.markerOverlay != null) loc.radius = activity.markerOverlay.getRadius();
		Toast.makeText(activity, activity.getString(R.string.saving_as) + activity.locationName, Toast.LENGTH_SHORT).show();
		activity.rulesManager.saveLocation(activity, loc);
	}
}
