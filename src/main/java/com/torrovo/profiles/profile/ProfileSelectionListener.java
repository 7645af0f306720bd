package com.torrovo.profiles.profile;

/**
 * Told which position in the manager's profile list was chosen.
 */
public interface ProfileSelectionListener {
    public void onProfileSelected(ProfileManager pm, int position);
}
