package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.wimax.WimaxManager;
import com.torrovo.profiles.manager.wimax.WimaxState;

/**
 * Checked means WiMAX is on; reads and writes go through the WimaxManager.
 */
public class Network4gPreference$ValueHolder extends BooleanPreference {
	private WimaxManager networkSwitch;

	/**
	 * networkSwitch may be null here; isAvailable then returns false, and callers must check it
	 * before setValue or apply.
	 */
	public Network4gPreference$ValueHolder(Context context) {
		this(context, null, WimaxManager.getInstance(context));
	}

	protected Network4gPreference$ValueHolder(Context context, SharedPreferences settings, WimaxManager networkSwitch) {
		super("network_4g", context, R.string.network_4g_title);

		this.preferences = settings;
		this.networkSwitch = networkSwitch;
	}

	/**
	 * The argument is ignored; only exactly ON counts as checked, so any other state reads as off.
	 */
	@Override
	public final void setValue(Object value) {
		this.checked = (this.networkSwitch.getState() == WimaxState.ON);
	}

	/**
	 * Needs platform version 8 or later and a WimaxManager.
	 */
	@Override
	public final boolean isAvailable() {
		return (Environment2.sdkVersion >= 8) && (this.networkSwitch != null);
	}

	@Override
	public final void apply() {
		this.networkSwitch.setEnabled(this.checked);
	}
}
