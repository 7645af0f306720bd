/*
 * A list row that carries a Profile given after construction. The view is inflated from
 * profile_preference_row, and each bind refreshes the badge through ProfileStorage.updateIndicator
 * with the current profile.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileStorage;

/**
 * One row of the profile list: title, summary and a badge showing whether the profile is active,
 * in its colour and with its position.
 */
public class ProfilePreference extends Preference {
	private Profile profile;

	public ProfilePreference(Context context) {
		// Null attributes mean the row takes nothing from XML; its content comes from setProfile.
		super(context, null);
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return LayoutInflater.from(getContext()).inflate(R.layout.profile_preference_row, parent, false);
	}

	@Override
	protected void onBindView(View view) {
		// The base bind runs first. setProfile must be called before the row is bound, because the
		// badge update reads the profile field, which stays null until then.
		super.onBindView(view);
		ProfileStorage.updateIndicator((TextView) view.findViewById(R.id.badge), profile);
	}
}
