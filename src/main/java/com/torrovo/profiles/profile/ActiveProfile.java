/*
 * Records one profile's place in the active set: its key, priority, the rule behind it, an action
 * code and when it became active. Entries come from the four-argument constructor, which stamps
 * the current time, or from fromProfile for a profile that was activated without a rule. describe
 * and toString render an entry as semicolon-separated key:value text.
 */
package com.torrovo.profiles.profile;

import android.content.Context;

import com.torrovo.profiles.manager.rulesengine.Rule;

public final class ActiveProfile {
	/**
	 * Indexed by action, so action must lie between 0 and 4 or getActionName throws.
	 */
	private static final String[] ACTION_NAMES = new String[]{"ACTIVATE_PROFILE", "DEACTIVATE_PROFILE", "PROFILE_DEACTIVATED", "PROFILE_ACTIVATED", "PROFILE_ACTIVE"};

    public long activatedAt;
	public int action;
	public int priority;
	public String profileKey;
	public Long ruleId;

	public ActiveProfile () {
	}

	public ActiveProfile (String profileKey, int priority, Long ruleId, int action) {
		this.profileKey = profileKey;
		this.priority = priority;
		this.ruleId = ruleId;
		this.action = action;
		this.activatedAt = System.currentTimeMillis();
	}

	public static ActiveProfile fromProfile(Profile profile) {
		ActiveProfile activeProfile = new ActiveProfile();
		activeProfile.profileKey = profile.name;
		activeProfile.priority = profile.priority;
		activeProfile.ruleId = Rule.NO_ID;
		// Index 3 in ACTION_NAMES is PROFILE_ACTIVATED; the timestamp is the profile's own, not
		// the current time.
		activeProfile.action = 3;
		activeProfile.activatedAt = profile.activatedAt;
		return activeProfile;
	}

	private String getActionName() {
		return ACTION_NAMES[action];
	}

	public final String describe(Context context, ProfileManager profileManager) {
		// Falls back to the raw key when the manager has no profile for it.
		Profile profileByKey = profileManager.getProfileByKey(this.profileKey);
		return new StringBuilder("profile:").append(profileByKey != null ? profileByKey.title : this.profileKey).append(";")
				.append("prio:").append(Profile.getPriorityName(this.priority, context)).append(";")
				.append("act:").append(getActionName()).append(";")
				.append("activated:").append(this.activatedAt).append(";")
				.append("ruleId:").append(this.ruleId).toString();
	}

	@Override
	public final boolean equals(Object object) {
		// Identity is the key alone, so entries that differ only in priority, action or rule are
		// equal and hash alike.
		ActiveProfile other = (ActiveProfile) object;
		return profileKey.equals(other.profileKey);
	}

	@Override
	public final int hashCode() {
		return profileKey.hashCode();
	}

	@Override
	public final String toString() {
		return "key:" + this.profileKey + ";prio:" + this.priority + ";act:" + getActionName() + ";activated:" + this.activatedAt + ";ruleId:" + this.ruleId;
	}
}
