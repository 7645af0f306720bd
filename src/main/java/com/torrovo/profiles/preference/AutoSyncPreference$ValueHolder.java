package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BooleanPreference;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

/**
 * Boolean setting that reads and writes the system sync switch instead of a stored value.
 */
public class AutoSyncPreference$ValueHolder extends BooleanPreference {
	private SyncSetting syncPolicy;

	public AutoSyncPreference$ValueHolder(Context context) {
		super("autoSync", context, R.string.sync_automatically);

		// The sync switch is implemented differently depending on the platform version
		syncPolicy = (Environment2.sdkVersion == 3) ? new CupcakeSyncSetting(context) : (Environment2.sdkVersion == 4) ? new BackgroundDataSetting(context) :
				new MasterSyncSetting();
	}

	public AutoSyncPreference$ValueHolder(Context context, SharedPreferences settings) {
		this(context);

		this.preferences = settings;
	}

	/**
	 * The argument is ignored; checked always comes from the live sync switch.
	 */
	@Override
	public final void setValue(Object value) {
		this.checked = this.syncPolicy.isEnabled();
	}

	/**
	 * Offered from platform version 3 on; versions 3 and 4 each get their own sync implementation.
	 */
	@Override
	public final boolean isAvailable() {
		return Environment2.sdkVersion >= 3;
	}

	/**
	 * Pushes the checked state to the sync implementation chosen in the constructor.
	 */
	@Override
	protected final void apply() {
		this.syncPolicy.setEnabled(this.checked);
	}
}
