/*
 * Runs a profile refresh off the UI thread. Dialog 4 is shown before the work starts, and
 * ProfileManager.refreshProfiles runs in the background against the activity. Afterwards the
 * dialog is dismissed and the activity reloads its profiles.
 */
package com.torrovo.profiles.profile;

import android.os.AsyncTask;

final class ApplyProfileTask extends AsyncTask<Object, Object, Object> {
    
	private ProfilesActivity activity;

    private final ProfileManager profileManager;

    ApplyProfileTask(ProfilesActivity activity, ProfileManager profileManager) {
        this.activity = activity;
        this.profileManager = profileManager;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        profileManager.refreshProfiles(activity);
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        activity.dismissDialog(4);
        activity.reloadProfiles();
    }

    @Override
    protected final void onPreExecute() {
        activity.showDialog(4);
    }
}
