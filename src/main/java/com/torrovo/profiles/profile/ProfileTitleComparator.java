/*
 * Orders profiles alphabetically by title, ignoring case. Titles that differ only in case compare
 * as 0, so their relative order depends on the sort that uses this comparator.
 */
package com.torrovo.profiles.profile;

import java.util.Comparator;

final class ProfileTitleComparator implements Comparator{
	
	ProfileTitleComparator (ProfileManager profileManager) {
		mProfileManager = profileManager;
	}
	
	private ProfileManager mProfileManager;
		
	@Override
	public final int compare(Object p1, Object p2) {
		Profile profile1 = (Profile) p1;
		Profile profile2 = (Profile) p2;
		
		// Ignores case, so "abc" and "ABC" compare equal. A null title in either profile throws.
		return profile1.title.compareToIgnoreCase(profile2.title);

	}
}
