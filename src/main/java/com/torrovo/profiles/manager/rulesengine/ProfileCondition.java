/*
 * Rule condition that holds while a given profile is active, where the profile key is what remains
 * after OperatorCondition's own parsing. The display title is looked up once when built from a
 * stored value, or set with setNames. evaluate looks the profile up again through ProfileManager
 * on each call, while getSummary uses the cached title.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.ProfileConditionActivity;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;

public final class ProfileCondition extends OperatorCondition implements ConditionMarker {
	private String profileName;	
	private String profileTitle;	

	public ProfileCondition() {
		// The localized "no profile set" text serves as both key and title until setNames is
		// called.
		profileName = AppInitializer.getString(R.string.no_profile_set);
		profileTitle = profileName;
	}
	
	public ProfileCondition(final String serializedValue, final Context context) {
		parseParams(serializedValue);
		Profile profile = ProfileManager.getInstance(context).getProfileByKey(profileName);
		// A key with no matching profile shows the "no profile set" title but keeps the key
		// itself.
		this.profileTitle = (profile == null ? AppInitializer.getString(R.string.no_profile_set) : profile.title);
	}

	@Override
	public final String getType() {
		return "profileActive";
	}
	
	@Override
	protected final String parseParams(String serializedValue) {
		// Whatever the base parse returns becomes the key.
		profileName = super.parseParams(serializedValue);
		return null;
	}

	/**
	 * Sets key and title together so the summary matches what evaluate checks.
	 */
	public final void setNames(String profileName, String title) {
		this.profileName = profileName;
		this.profileTitle = title;
	}
	
	@Override
	public final void appendParams(StringBuilder buffer) {
		super.appendParams(buffer);
		buffer.append(profileName);
	}

	@Override
	protected final boolean evaluate(Environment2 environment) {
		Profile profile = ProfileManager.getInstance(environment.getContext()).getProfileByKey(profileName);
		// An unknown or deleted profile counts as not active.
		return profile != null && profile.active;
	}

	@Override
	public final long getFlags() {
		return 32768L;
	}

	@Override
	public final String getSummary() {
		// The inverted flag from OperatorCondition picks the not-active wording.
		String s = AppInitializer.getString(inverted ? R.string.not_active_profile : R.string.active_profile);
		return String.format(s, profileTitle); 
	}
	
	@Override
	public final String getDetails() {
		return AppInitializer.getString(R.string.profile);
	}

	@Override
	public final Class getActivityClass() {
		return ProfileConditionActivity.class;
	}

	public final String getProfileName() {
		return profileName;
	}
	
	@Override
	public final String toString() {
		return this.getSummary();
	}
	
}
