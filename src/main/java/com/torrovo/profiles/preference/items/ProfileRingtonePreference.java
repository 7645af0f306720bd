/*
 * Ringtone preference that always uses the key "ringtone" and the phone-ringtone type; both public
 * constructors go through the private one, which passes null preferences when none are given.
 */
package com.torrovo.profiles.preference.items;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference2.RingtoneState;

public final class ProfileRingtonePreference extends RingtoneState {
	
	public ProfileRingtonePreference(Context context) {
		this("ringtone", context, null);
	}
	
	public ProfileRingtonePreference(Context context, SharedPreferences preferences) {
		this("ringtone", context, preferences);
	}

	private ProfileRingtonePreference(String preferenceKey, Context context, SharedPreferences preferences) {
		super(preferenceKey, context);
		ringtoneType = RingtoneManager.TYPE_RINGTONE;
		this.preferences = preferences;
	}
}
