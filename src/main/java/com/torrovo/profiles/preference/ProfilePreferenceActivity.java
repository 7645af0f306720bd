/*
 * onCreate looks up the profile, and subclasses then call initPreferences to point the
 * PreferenceManager at that profile's private preferences file before the screen is inflated.
 * onPause drops the profile's cached summary.
 */
package com.torrovo.profiles.preference;

import android.os.Bundle;
import android.preference2.PreferenceActivity;
import android.preference2.PreferenceManager;

import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;

/**
 * Settings screen of one profile, named by the extra "com.torrovo.profiles.profileKey"; the
 * items are bound to that profile's own preferences file.
 */
public class ProfilePreferenceActivity extends PreferenceActivity {
	protected Profile profile;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		profile = ProfileManager.getInstance(this).getProfileByKey(getIntent().getStringExtra("com.torrovo.profiles.profileKey"));
		// An unknown profile closes the screen; subclasses check isFinishing().
		if (profile == null)
			finish();
	}

	/**
	 * Must run only after onCreate found a profile; with a null profile the first line that reads
	 * it throws. The name, mode and profile are set on the manager before inflateScreen, so the
	 * inflated items are built against them.
	 */
	protected void initPreferences() {
		PreferenceManager manager = getPreferenceManager();
		manager.setSharedPreferencesName(profile.getPrefsName());
		manager.setPrivateMode();
		manager.setProfile(profile);
		setPreferenceScreen(manager.inflateScreen(this, getPreferenceScreen()));
	}

	/**
	 * The profile list shows a cached summary; dropping it makes the list show the edited values.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Null when onCreate found no profile and finished the screen.
		if (profile != null)
			profile.clearSummary();
	}
}
