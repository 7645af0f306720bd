/*
 * Check box for the automatic sync switch, read and written through a SyncSetting that each holder
 * picks once from the platform SDK version. setValue ignores its argument and copies the live
 * switch state into checked. apply writes checked back through the same SyncSetting object.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

public class AutoSyncPreference extends CheckBoxPreference {
	public AutoSyncPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setKey("autoSync");
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends BooleanPreference {
	private SyncSetting syncPolicy;

	public ValueHolder(Context context) {
		super("autoSync", context, R.string.sync_automatically);

		// The sync switch is implemented differently depending on the platform version
		syncPolicy = (Environment2.sdkVersion == 3) ? new CupcakeSyncSetting(context) : (Environment2.sdkVersion == 4) ? new BackgroundDataSetting(context) :
				new MasterSyncSetting();
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this(context);

		this.preferences = settings;
	}

	@Override
	public final void setValue(Object value) {
		// The argument is ignored, so checked always mirrors the current system switch rather than
		// a stored value.
		this.checked = this.syncPolicy.isEnabled();
	}

	@Override
	public final boolean isAvailable() {
		// SDK 3 maps to CupcakeSyncSetting, 4 to BackgroundDataSetting and any other version to
		// MasterSyncSetting, so versions below 3 are reported unavailable here.
		return Environment2.sdkVersion >= 3;
	}

	@Override
	protected final void apply() {
		this.syncPolicy.setEnabled(this.checked);
	}
}
}
