/*
 * Notification vibrate check box for SDK 8 and above, backed by the AudioManager vibrate setting
 * for the notification type. setValue reads the setting into checked, and apply writes ON or OFF
 * back through the AudioManager obtained in the constructor.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import android.media.AudioManager;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

public class NotifVibratePreferenceOs22 extends CheckBoxPreference {
	public NotifVibratePreferenceOs22(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends BooleanPreference {
	private AudioManager audioManager;
		
	public ValueHolder(Context context) {
		this("notif_vibrate", context, null);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this("notif_vibrate", context, settings);
	}

	private ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, settings, R.string.notif_vibrate_title);
		
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public final void setValue(Object value) {
		// Any setting other than OFF reads as checked, including VIBRATE_SETTING_ONLY_SILENT.
		checked = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) != AudioManager.VIBRATE_SETTING_OFF;
	}

	@Override
	public final boolean isAvailable() {
		return Environment2.sdkVersion >= 8;
	}

	@Override
	protected final void apply() {
		// Writes only ON or OFF, so an ONLY_SILENT setting that was read as checked becomes ON
		// after apply.
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, checked ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
	}
}
}
