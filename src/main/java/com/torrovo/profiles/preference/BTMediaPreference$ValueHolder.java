package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.BooleanPreference;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

/**
 * Stored under "btmedia"; reads and writes the A2DP routing flag through AudioManager.
 */
public class BTMediaPreference$ValueHolder extends BooleanPreference {
	private AudioManager audioManager;

	public BTMediaPreference$ValueHolder(Context context) {
		this("btmedia", context, null);
	}

	public BTMediaPreference$ValueHolder(Context context, SharedPreferences settings) {
		this("btmedia", context, settings);
	}

	private BTMediaPreference$ValueHolder(String key, Context context, SharedPreferences settings) {
		super(key, context, settings, R.string.btmedia_title);

		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The argument is ignored; the value always comes from AudioManager's current A2DP state.
	 */
	@Override
	public final void setValue(Object value) {
		this.checked = this.audioManager.isBluetoothA2dpOn();
	}

	/**
	 * Offered only below platform version 5.
	 */
	@Override
	public final boolean isAvailable() {
		return Environment2.sdkVersion < 5;
	}

	/**
	 * Applies the checked state directly, without comparing it to the current state first.
	 */
	@Override
	protected final void apply() {
		this.audioManager.setBluetoothA2dpOn(this.checked);
	}
}
