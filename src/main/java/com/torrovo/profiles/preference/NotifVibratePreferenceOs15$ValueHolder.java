package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

/**
 * Shares the "notif_vibrate" key with the Os22 holder; isAvailable lets only one of them apply per
 * platform version.
 */
public class NotifVibratePreferenceOs15$ValueHolder extends VibrateModePreference$ValueHolder {
	public NotifVibratePreferenceOs15$ValueHolder(Context context) {
		this("notif_vibrate", context, null);
	}

	public NotifVibratePreferenceOs15$ValueHolder(Context context, SharedPreferences settings) {
		this("notif_vibrate", context, settings);
	}

	private NotifVibratePreferenceOs15$ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, settings, 1, R.string.notif_vibrate_title);
	}

	/**
	 * Below version 8 only; the Os22 holder covers version 8 and later.
	 */
	@Override
	public final boolean isAvailable() {
		return Environment2.sdkVersion < 8;
	}
}
