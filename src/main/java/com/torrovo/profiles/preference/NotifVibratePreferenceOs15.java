/*
 * Notification vibrate preference for SDK versions below 8. It reuses
 * VibrateModePreference.ValueHolder with the notification vibrate type, its own key and its own
 * title. The view creates a holder without preferences, and the two-argument constructor supplies
 * them.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import android.media.AudioManager;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

public class NotifVibratePreferenceOs15 extends VibrateModePreference {
	public NotifVibratePreferenceOs15(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends VibrateModePreference.ValueHolder {
	public ValueHolder(Context context) {
		this("notif_vibrate", context, null);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this("notif_vibrate", context, settings);
	}

	private ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, settings, AudioManager.VIBRATE_TYPE_NOTIFICATION, R.string.notif_vibrate_title);
	}

	@Override
	public final boolean isAvailable() {
		// Pairs with NotifVibratePreferenceOs22, which is available at SDK 8 and above, so exactly
		// one of the two is offered on any version.
		return Environment2.sdkVersion < 8;
	}
}
}
