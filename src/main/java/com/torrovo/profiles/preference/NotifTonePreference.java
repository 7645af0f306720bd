package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BasePreference;
import android.preference2.RingtonePreference;
import android.util.AttributeSet;

/**
 * Ringtone picker for the notification sound, backed by its ValueHolder.
 */
public class NotifTonePreference extends RingtonePreference {
	public NotifTonePreference(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected final BasePreference createValueHolder() {
		return new NotifTonePreference$ValueHolder(getContext());
	}
}
