/*
 * Runnable that calls the activity's populateProfiles when run.
 */
package com.torrovo.profiles.profile;

final class RefreshProfilesRunnable implements Runnable {
    private ProfilesActivity activity;

    RefreshProfilesRunnable(ProfilesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.populateProfiles();
    }
}
