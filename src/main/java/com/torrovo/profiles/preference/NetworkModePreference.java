/*
 * List preference for the preferred radio network mode, holding the integer setting
 * preferred_network_mode as a string. setValue reads the live mode, and restore falls back to it
 * when the stored value cannot be restored. apply broadcasts MODIFY_NETWORK_MODE only for a known
 * mode that differs from the live one. The preference is offered only on flagged firmware without
 * a WimaxManager instance.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BasePreference;
import android.preference2.ListPreference;
import android.util.AttributeSet;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference2.StringPreference;
import android.provider.Settings;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.wimax.WimaxManager;
import com.torrovo.profiles.profile.ProfileStorage;

public class NetworkModePreference extends ListPreference {
	public static String activeKey = "network_mode.active";
	private int networkModeWcdmaPref = 0;
	private int networkModeGsmOnly = 1;
	private int networkModeWcdmaOnly = 2;
	private int networkModeGsmUmts = 3;
	private int networkModeCdma = 4;
	private int networkModeCdmaNoEvdo = 5;
	private int networkModeEvdoNoCdma = 6;
	private int networkModeGlobal = 7;

	public NetworkModePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setKey("network_mode");
	}

	@Override
	protected final BasePreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends StringPreference {
	public ValueHolder(Context context) {
		super("network_mode", context, R.string.only2g_short);
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this(context);

		this.preferences = settings;
	}

	// Returns -100 when the setting cannot be read
	private static int getPreferredNetworkMode(Context context) {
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

	@Override
	public final StringBuffer appendSummary(StringBuffer sb) {
		// Summary is the base key, a colon and the raw stored number; a mode of 3 ends the text
		// with :3.
		return sb.append(this.baseKey).append(':').append(this.value);
	}

	@Override
	public final void setValue(Object value) {
		// The argument is ignored; an unreadable setting is stored as the text -100.
		this.value = String.valueOf(getPreferredNetworkMode(this.context));
	}

	@Override
	public final boolean isAvailable() {
		return ((Environment2.isCyanogenMod) || (Environment2.cmBasedFirmware)) && WimaxManager.getInstance(this.context) == null;
	}

	@Override
	public final boolean restore(String key) {
		// Any exception from the superclass restore is swallowed. The live mode is loaded instead,
		// and true is still returned.
		try	{
			return super.restore(key);
		} catch (Throwable e) {
			setValue(null);
		}
		return true;
	}

	@Override
	protected final void apply() {
		if (isAvailable()) {
			// value must be an integer string here; anything else makes parseInt throw
			// NumberFormatException.
			int networkMode = Integer.parseInt(this.value);
			// -100 marks an unreadable setting and is never sent. For example, a stored 1 with
			// live mode 0 is broadcast, while a stored 0 with live mode 0 is not.
			if ((networkMode != -100) && (networkMode != getPreferredNetworkMode(this.context))) {
				// The mode change is requested from the telephony layer by broadcast
				Intent intent = new Intent("com.android.internal.telephony.MODIFY_NETWORK_MODE");
				intent.putExtra("networkMode", networkMode);
				this.context.sendBroadcast(intent);
			}
		}
	}
}
}
