/*
 * Radio states returned by WimaxManager.getState, each holding the string resource id for its
 * status text.
 */
package com.torrovo.profiles.manager.wimax;

import com.torrovo.profiles.R;

public enum WimaxState {
	TURNING_ON(R.string.status_4g_turning_on), 
	TURNING_OFF(R.string.status_4g_turning_off), 
	ON(R.string.status_4g_turned_on), 
	OFF(R.string.status_4g_turned_off),
	UNKNOWN(R.string.status_4g_unknown);

	private final int statusResId;

	WimaxState(int statusResId) {
		this.statusResId = statusResId;
	}
}
