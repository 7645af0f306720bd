package com.torrovo.profiles.profile;

import android.os.AsyncTask;

/**
 * Refreshes profiles off the main thread while dialog 4 is shown, then dismisses it and reloads
 * the list.
 */
final class ApplyProfileTask extends AsyncTask<Object, Object, Object> {
    
	private ProfilesActivity activity;

    private final ProfileManager profile;

    ApplyProfileTask(ProfilesActivity activity, ProfileManager profile) {
        this.activity = activity;
        this.profile = profile;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        profile.refreshProfiles(activity);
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
