/*
 * Orders Profile objects by ascending priority, then by ascending activatedAt, so equal priorities
 * keep activation order; for example priority 2 sorts before priority 3.
 */
package com.torrovo.profiles.profile;

import java.util.Comparator;

final class ProfilePriorityComparator implements Comparator{
	
	ProfilePriorityComparator (ProfileManager profileManager) {
		mProfileManager = profileManager;
	}
	
	private ProfileManager mProfileManager;
	
	@Override
	public final int compare(Object p1, Object p2) {
		Profile profile1 = (Profile) p1;
		Profile profile2 = (Profile) p2;
		if (profile1.priority < profile2.priority)
			return -1;
		else if (profile1.priority > profile2.priority)
			return 1;
		else{
			// Ties on priority fall back to activation time: activatedAt 100 against 200 returns
			// -1, and equal times return 0.
			if (profile1.activatedAt < profile2.activatedAt)
				return -1;
			else if (profile1.activatedAt > profile2.activatedAt)
				return 1;
			else
				return 0;
				}
	}
}
