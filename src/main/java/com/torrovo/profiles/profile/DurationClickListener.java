/*
 * Handles a pick from the duration list dialog for one profile. It raises the profile's frequency
 * and saves it, then reads the chosen entry from the select_duration_values array. A numeric entry
 * activates the profile for that duration and closes the activity. The "-1" entry instead opens a
 * time picker set to the current time, with a ProfileTimeSetListener for the result.
 */
package com.torrovo.profiles.profile;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.TimeOfDay;

final class DurationClickListener implements DialogInterface.OnClickListener {
	
	DurationClickListener (ProfileListAdapter adapter, Profile profile, Context context) {
		mAdapter = adapter;
		mProfile = profile;
		mContext = context;
	}
	
	private ProfileListAdapter mAdapter;
	private final Profile mProfile;
	private final Context mContext;
    
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			// increment frequency before activation
			mProfile.frequency++;
			// The count is saved before either branch runs, so it rises even when the time picker
			// is later cancelled.
			ProfileManager.getInstance(mContext).saveProfile(mContext, mProfile);
			String[] values = mAdapter.activity.getResources().getStringArray(R.array.select_duration_values);
			if(!"-1".equals(values[which])){
				int duration = Integer.valueOf(values[which]);
				ActivateProfileActivity.activateTemporarily(mAdapter.activity, mProfile, duration);
				mAdapter.activity.finish();
			}
			else{
				
		        final TimeOfDay time = new TimeOfDay();					        
		        // The picker starts at 0:00 because the current time is filled in only after
		        // construction.
		        final TimePickerDialog picker = new TimePickerDialog(mAdapter.activity, new ProfileTimeSetListener(mAdapter.activity, time, mProfile), 0, 0, DateFormat.is24HourFormat(mAdapter.activity));
		        time.setFromMillis(System.currentTimeMillis());
		        picker.updateTime(time.getHour(), time.getMinute());
		        picker.show();
				
			}
		} finally {
			// Dismissing in finally closes the dialog even when saving, the array lookup or
			// Integer.valueOf throws.
			dialog.dismiss();
		}
	}
}
