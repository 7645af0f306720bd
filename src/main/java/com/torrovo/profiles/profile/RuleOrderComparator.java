/*
 * Orders ActiveProfile entries by ascending priority, then by earlier activatedAt, and returns 0
 * only when both fields match.
 */
package com.torrovo.profiles.profile;

import java.util.Comparator;

final class RuleOrderComparator implements Comparator{
	
	RuleOrderComparator (ProfileManager profileManager) {
		mProfileManager = profileManager;
	}
	
	private ProfileManager mProfileManager;
	
	@Override
	public final int compare(Object p1, Object p2) {
		ActiveProfile profile1 = (ActiveProfile) p1;
		ActiveProfile profile2 = (ActiveProfile) p2;
		if (profile1.priority < profile2.priority)
			return -1;
		else if (profile1.priority > profile2.priority)
			return 1;
		else{
			// With priorities equal, activatedAt 10 against 20 returns -1, so the earlier
			// activation comes first.
			if (profile1.activatedAt < profile2.activatedAt)
				return -1;
			else if (profile1.activatedAt > profile2.activatedAt)
				return 1;
			else
				return 0;
				}
	}
}
