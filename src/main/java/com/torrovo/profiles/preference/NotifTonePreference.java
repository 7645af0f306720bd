/*
 * Ringtone preference for the notification sound. The holder passes its key and the notification
 * ringtone type to RingtoneState, then stores the given preferences; the view creates a holder
 * without preferences.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BasePreference;
import android.preference2.RingtonePreference;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference2.RingtoneState;

public class NotifTonePreference extends RingtonePreference {
	public NotifTonePreference(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected final BasePreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends RingtoneState {
	public ValueHolder(Context context) {
		this("notification_sound", context, null);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this("notification_sound", context, settings);
	}

	private ValueHolder(String name, Context context,	SharedPreferences settings) {
		// Both public constructors arrive here with key notification_sound, and only the
		// two-argument one supplies settings.
		super(name, RingtoneManager.TYPE_NOTIFICATION, context);

		this.preferences = settings;
	}
}
}
