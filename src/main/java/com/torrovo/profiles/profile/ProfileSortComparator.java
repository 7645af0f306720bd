/*
 * Sorts Profile objects by ascending priority and, within one priority, by ascending activatedAt.
 */
package com.torrovo.profiles.profile;

import java.util.Comparator;

final class ProfileSortComparator implements Comparator{
	
	ProfileSortComparator (Profile profile) {
		this.profile = profile;
	}
	
	private Profile profile;
	
	@Override
	public final int compare(Object obj1, Object obj2) {
		Profile profile1 = (Profile)obj1;
		Profile profile2 = (Profile)obj2;
		
		// Equal priorities are settled here by activation time: activatedAt 500 against 300 gives
		// 1, and equal times give 0.
		if(profile1.priority == profile2.priority)
			if (profile1.activatedAt < profile2.activatedAt)
				return -1;
			else if (profile1.activatedAt > profile2.activatedAt)
				return 1;
			else
				return 0;
		if(profile1.priority < profile2.priority)
			return -1;
		else if(profile1.priority > profile2.priority)
			return 1;
		return -1;
	}
}
