package com.torrovo.profiles.profile;

import android.app.Dialog;
import android.content.DialogInterface;

final class ProfileDialogClickListener implements DialogInterface.OnClickListener {
    private ProfilesActivity activity;

    ProfileDialogClickListener(ProfilesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Does nothing without a selected profile; otherwise saves it from this dialog, then
        // refreshes the list.
        if (activity.selectedProfile != null) {
            ProfilesActivity.saveProfile(activity, (Dialog) dialog, activity.selectedProfile);
            activity.refreshList();
        }
    }
}
