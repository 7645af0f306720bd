/*
 * Sorts profiles by their frequency field, highest first. Both arguments are cast to Profile, so
 * any other element type throws ClassCastException.
 */
package com.torrovo.profiles.profile;

import java.util.Comparator;

final class FrequencyComparator implements Comparator {
	private ProfileListAdapter orderer;

	FrequencyComparator(ProfileListAdapter orderer) {
		super();
		this.orderer = orderer;
	}
	/**
	 * Orders profiles by descending frequency.
	 */
	@Override
	public final int compare(Object leftObj, Object rightObj) {
		Profile left = (Profile) leftObj;
		Profile right = (Profile) rightObj;
		int result;
		// Explicit comparisons avoid the overflow a subtraction could cause. Higher frequency
		// sorts first.
		if (left.frequency < right.frequency) {
			result = 1;
		} else if (left.frequency == right.frequency) {
			result = 0;
		} else {
			// Example: a left frequency of 5 against 3 gives -1, so the profile with 5 sorts
			// first.
			result = -1;
		}
		return result;
	}

}
