/*
 * Check box for mobile data, read through ConnectivityManager.getMobileDataEnabled, which the
 * holder constructor looks up by reflection. setValue copies the reflected result into checked.
 * When the live state differs from checked, apply asks ProfileApplier.requestSettingChange with
 * code 5 to do the switch. A failed lookup leaves the method field null, so isAvailable turns
 * false and the query reports disabled.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import java.lang.reflect.Method;

public class MobileDataPreference extends CheckBoxPreference {
	public static String activeKey = "mobile_data.active";

	public MobileDataPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setKey("mobile_data");
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends BooleanPreference {
	private Method getMobileDataEnabledMethod;

	public ValueHolder(Context context) {
		super("mobile_data", context, R.string.mobile_data_short);

		// Looked up by reflection, since the method is not part of the public API
		try {
			getMobileDataEnabledMethod = ConnectivityManager.class.getMethod("getMobileDataEnabled");
		} catch (Throwable e) {
			Log.w("MobileDataPreference", "Could not get MobileDataEnabled method, cause" + e.toString());
		}
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this(context);

		this.preferences = settings;
	}

	private boolean queryMobileDataEnabled() {
		// Errors from the call, a null method field and a non-Boolean result are all logged and
		// yield false.
		boolean result = false;
		try {
			ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// An instance method with no arguments, invoked on the live ConnectivityManager.
			result = ((Boolean)this.getMobileDataEnabledMethod.invoke(cm, new Object[0])).booleanValue();
		} catch (Throwable e) {
			Log.e("MobileDataPreference", "Could not execute getMobileDataEnabled get method", e);
		}
		return result;
	}

	@Override
	public final void setValue(Object value) {
		checked = queryMobileDataEnabled();
	}

	@Override
	public final boolean isAvailable() {
		// Needs one of the two firmware flags in Environment2 and a successful reflective lookup;
		// the SDK version is not checked.
		return (Environment2.isCyanogenMod || Environment2.cmBasedFirmware) && getMobileDataEnabledMethod != null;
	}

	/**
	 * Acts only when the live state differs from checked; the switch itself is handed to
	 * ProfileApplier.requestSettingChange.
	 */
	@Override
	protected final void apply() {
		if (isAvailable() && queryMobileDataEnabled() != checked)
			ProfileApplier.requestSettingChange(context, 5);
	}
}
}
