package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference2.RingtonePreference2;

/**
 * Stored under "notification_sound" and limited to TYPE_NOTIFICATION sounds; settings may be null.
 */
public class NotifTonePreference$ValueHolder extends RingtonePreference2 {
	public NotifTonePreference$ValueHolder(Context context) {
		this("notification_sound", context, null);
	}

	public NotifTonePreference$ValueHolder(Context context, SharedPreferences settings) {
		this("notification_sound", context, settings);
	}

	private NotifTonePreference$ValueHolder(String name, Context context,	SharedPreferences settings) {
		super(name, RingtoneManager.TYPE_NOTIFICATION, context);

		this.preferences = settings;
	}
}
