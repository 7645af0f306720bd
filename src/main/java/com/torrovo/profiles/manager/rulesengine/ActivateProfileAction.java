package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.ActivateProfileActionActivity;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;

/**
 * Activates a profile when its rule starts to match and deactivates it when the rule stops. Stored
 * as "title~priority"; the profile key is looked up from the title.
 */
public final class ActivateProfileAction extends Action {

	private String profileName;
	private String profileTitle;
	private int priority = 3;

	public ActivateProfileAction() {
		profileTitle = AppInitializer.getString(R.string.no_profile_set);
	}

	public ActivateProfileAction(String data, Context context) {
		int sep = data.lastIndexOf('~');
		profileTitle = sep < 0 ? data : data.substring(0, sep);
		if (sep >= 0) priority = Integer.parseInt(data.substring(sep + 1).trim());
		Profile profile = ProfileManager.getInstance(context).findProfileByTitle(profileTitle);
		profileName = profile == null ? null : profile.getName();
	}

	public void setNames(String name, String title) {
		profileName = name;
		profileTitle = title;
	}

	/** The profile's title, which identifies the profile in the stored rule. */
	public String getProfileKey() {
		return profileTitle;
	}

	/** The ProfileManager key of the profile. */
	public String getProfileName() {
		return profileName;
	}

	@Override
	protected void execute(Environment2 env, boolean isMatched, Long ruleId) {
		env.getListener().enqueue(profileName, priority, ruleId, isMatched ? 0 : 1);
	}

	/** In one-profile mode the handler hears on every pass that the profile is still wanted. */
	@Override
	public boolean isAsync() {
		return Environment2.oneProfileMode;
	}

	@Override
	public void onBeforeRun(Environment2 env) {
		env.getListener().enqueue(profileName, priority, Long.valueOf(rule.getId()), 4);
	}

	@Override
	protected String getTypeName() {
		return "activateProfile";
	}

	@Override
	public void serialize(StringBuilder data) {
		data.append(profileTitle).append('~').append(priority);
	}

	@Override
	public String getIdentifier() {
		return profileTitle;
	}

	@Override
	public String getSummary() {
		return profileTitle;
	}

	@Override
	public String getDetails() {
		return AppInitializer.getString(R.string.activate_profile_title);
	}

	@Override
	public Class getActivityClass() {
		return ActivateProfileActionActivity.class;
	}

	@Override
	public String toString() {
		return profileTitle;
	}
}
