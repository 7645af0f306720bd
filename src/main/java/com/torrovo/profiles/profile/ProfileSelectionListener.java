package com.torrovo.profiles.profile;

/**
 * Told of a change to the manager's profiles; event holds its bits.
 */
public interface ProfileSelectionListener {
    public void onProfileSelected(ProfileManager pm, int event);
}
