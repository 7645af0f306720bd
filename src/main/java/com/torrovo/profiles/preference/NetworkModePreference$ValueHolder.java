package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference2.StringPreference;
import android.provider.Settings;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.wimax.WimaxManager;
import com.torrovo.profiles.profile.ProfileStorage;

/**
 * Value is the preferred network mode number, kept as a string.
 */
public class NetworkModePreference$ValueHolder extends StringPreference {
	public NetworkModePreference$ValueHolder(Context context) {
		super("network_mode", context, R.string.only2g_short);
	}

	public NetworkModePreference$ValueHolder(Context context, SharedPreferences settings) {
		this(context);

		this.preferences = settings;
	}

	// Returns -100 when the setting cannot be read
	private static int getPreferredNetworkMode(Context context) {
		// The same sentinel is checked in apply, which then sends nothing.
		int result = -100;
		try {
			result = Settings.Secure.getInt(context.getContentResolver(), "preferred_network_mode");
		} catch (Settings.SettingNotFoundException e) {
			if (Environment2.debugLogging)
				ProfileStorage.logException("PREFERRED_NETWORK_MODE setting not found", e);
		}
		if (Environment2.debugLogging)
			ProfileStorage.logDebug("PREFERRED_NETWORK_MODE is " + result);

		return result;
	}

	/**
	 * Summary has the form key:value, for example "network_mode:3".
	 */
	@Override
	public final StringBuffer appendSummary(StringBuffer s) {
		return s.append(this.key).append(':').append(this.value);
	}

	/**
	 * The argument is ignored; an unreadable setting leaves the value "-100".
	 */
	@Override
	public final void setValue(Object value) {
		this.value = String.valueOf(getPreferredNetworkMode(this.context));
	}

	/**
	 * Requires that no WimaxManager exists, while the Network4g holder requires one, so the two
	 * are never available together.
	 */
	@Override
	public final boolean isAvailable() {
		return ((Environment2.isCyanogenMod) || (Environment2.locationChanged)) && WimaxManager.getInstance(this.context) == null;
	}

	/**
	 * If the stored string cannot be restored, falls back to the live mode and still reports
	 * success.
	 */
	@Override
	public final boolean restore(String s) {
		try	{
			return super.restore(s);
		} catch (Throwable e) {
			setValue(null);
		}
		return true;
	}

	@Override
	protected final void apply() {
		if (isAvailable()) {
			// parseInt throws on a non-numeric value; setValue only ever stores integers.
			int networkMode = Integer.parseInt(this.value);
			// Skips the sentinel, and sends nothing when the mode already matches, for example
			// stored "3" with live mode 3.
			if ((networkMode != -100) && (networkMode != getPreferredNetworkMode(this.context))) {
				// The mode change is requested from the telephony layer by broadcast
				Intent intent = new Intent("com.android.internal.telephony.MODIFY_NETWORK_MODE");
				intent.putExtra("networkMode", networkMode);
				this.context.sendBroadcast(intent);
			}
		}
	}
}
