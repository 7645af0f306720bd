package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

import com.torrovo.profiles.manager.wimax.WimaxManager;

public class Network4gPreference extends CheckBoxPreference {
	public Network4gPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Key fixed to "network_4g", matching the ValueHolder key.
		setKey("network_4g");
	}

	/**
	 * Returns null when there is no WimaxManager or the holder is unavailable. sharedPreferences
	 * is read only when onlyIfStored is true; then null is returned unless "network_4g.active" is
	 * stored, and a returned holder is marked active and loaded from the live state.
	 */
	public static Network4gPreference$ValueHolder createHolder(Context context, SharedPreferences sharedPreferences, boolean onlyIfStored) {
		Network4gPreference$ValueHolder result = null;

		if ((!onlyIfStored) || (sharedPreferences.contains("network_4g.active"))) {
			WimaxManager networkSwitch = WimaxManager.getInstance(context);
			if (networkSwitch != null) {
				result = new Network4gPreference$ValueHolder(context, sharedPreferences, networkSwitch);
				if (result.isAvailable()) {
					if (onlyIfStored) {
						result.active = true;
						result.setValue(null);
					}
				} else {
					result = null;
				}
			}

		}

		return result;
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new Network4gPreference$ValueHolder(getContext());
	}
}
