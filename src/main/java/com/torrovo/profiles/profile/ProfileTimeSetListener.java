/*
 * Handles the time picked for a timed activation: it stores the time in the shared TimeOfDay,
 * works out the minutes from now until then, and when that number is positive activates the
 * profile temporarily for that long and closes the activity.
 */
package com.torrovo.profiles.profile;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.torrovo.profiles.manager.rulesengine.TimeOfDay;

final class ProfileTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	private final Profile profile;

	private ActivateProfileActivity activity;

	private final TimeOfDay timeOfDay;

	ProfileTimeSetListener (ActivateProfileActivity activity, TimeOfDay timeOfDay, Profile profile) {
		this.activity = activity;
		this.timeOfDay = timeOfDay;
		this.profile = profile;
	}

	@Override
	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		timeOfDay.setTime(hourOfDay, minute);
		TimeOfDay now = new TimeOfDay(System.currentTimeMillis());
		// minutes until the chosen time, wrapping past midnight
		int delayInMinutes = timeOfDay.isAtOrAfter(now) ? timeOfDay.toMinutes() - now.toMinutes() : 1440 - now.toMinutes() + timeOfDay.toMinutes();
		// From 22:30 (1350) to 06:15 (375): 1440 - 1350 + 375 = 465 minutes. A delay of zero does
		// nothing and leaves the activity open.
		if (delayInMinutes > 0) {
			ActivateProfileActivity.activateTemporarily(this.activity, this.profile, delayInMinutes);
			this.activity.finish();
		}
	}
}
