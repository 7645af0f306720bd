/*
 * Forwards a picked colour to the activity, which applies it through setChipColor to its current
 * dialog.
 */
package com.torrovo.profiles.profile;

final class ProfileColorListener implements ColorListener {

	private ProfilesActivity activity;

	ProfileColorListener (ProfilesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onColorChanged(int color) {
		ProfilesActivity.setChipColor(this.activity.dialog, color);
	}
}
