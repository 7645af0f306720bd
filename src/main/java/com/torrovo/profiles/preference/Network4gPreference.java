/*
 * Check box for the WiMAX 4G radio, read and switched through a WimaxManager. createHolder builds
 * a holder only when a manager instance exists and the holder is available, and in stored-only
 * mode only when network_4g.active is already stored. setValue sets checked when the manager
 * reports WimaxState.ON; apply passes checked to setEnabled.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

import com.torrovo.profiles.manager.wimax.WimaxManager;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.wimax.WimaxState;

public class Network4gPreference extends CheckBoxPreference {
	public Network4gPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setKey("network_4g");
	}

	public static ValueHolder createHolder(Context context, SharedPreferences sharedPreferences, boolean onlyIfStored) {
		ValueHolder result = null;

		// With onlyIfStored false, a holder is built whenever possible. With it true, a missing
		// network_4g.active key returns null at once.
		if ((!onlyIfStored) || (sharedPreferences.contains("network_4g.active"))) {
			WimaxManager networkSwitch = WimaxManager.getInstance(context);
			if (networkSwitch != null) {
				result = new ValueHolder(context, sharedPreferences, networkSwitch);
				if (result.isAvailable()) {
					if (onlyIfStored) {
						// In stored-only mode the holder is marked active and loaded from the live
						// radio state, not from the stored value.
						result.active = true;
						result.setValue(null);
					}
				} else {
					// An unavailable holder is dropped and null is returned, for example on SDK
					// below 8.
					result = null;
				}
			}

		}

		return result;
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends BooleanPreference {
	private WimaxManager networkSwitch;

	public ValueHolder(Context context) {
		this(context, null, WimaxManager.getInstance(context));
	}

	protected ValueHolder(Context context, SharedPreferences settings, WimaxManager networkSwitch) {
		super("network_4g", context, R.string.network_4g_title);

		this.preferences = settings;
		this.networkSwitch = networkSwitch;
	}

	@Override
	public final void setValue(Object value) {
		this.checked = (this.networkSwitch.getState() == WimaxState.ON);
	}

	@Override
	public final boolean isAvailable() {
		return (Environment2.sdkVersion >= 8) && (this.networkSwitch != null);
	}

	@Override
	public final void apply() {
		this.networkSwitch.setEnabled(this.checked);
	}
}
}
