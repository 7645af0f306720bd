/*
 * Check box for Bluetooth A2DP audio routing, read and written through the AudioManager system
 * service fetched in the holder's constructor. setValue ignores its argument and loads
 * isBluetoothA2dpOn into checked. apply passes checked to setBluetoothA2dpOn.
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

public class BTMediaPreference extends CheckBoxPreference {
	public BTMediaPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends BooleanPreference {
	private AudioManager audioManager;

	public ValueHolder(Context context) {
		this("btmedia", context, null);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this("btmedia", context, settings);
	}

	private ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, settings, R.string.btmedia_title);

		// Fetched once here; both setValue and apply call through this field.
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public final void setValue(Object value) {
		this.checked = this.audioManager.isBluetoothA2dpOn();
	}

	@Override
	public final boolean isAvailable() {
		// Offered only below SDK version 5; on version 5 and above the holder reports itself
		// unavailable.
		return Environment2.sdkVersion < 5;
	}

	@Override
	protected final void apply() {
		this.audioManager.setBluetoothA2dpOn(this.checked);
	}
}
}
