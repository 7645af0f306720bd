/*
 * Check box for the GPS location provider, read through Settings.Secure.isLocationProviderEnabled,
 * which the holder constructor looks up by reflection. setValue stores the result for the gps
 * provider in checked. apply hands the switch to ProfileApplier.requestSettingChange with code 3.
 * If the lookup fails, the method field stays null and isAvailable becomes false.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import java.lang.reflect.Method;

public class LocationGPSPreference extends CheckBoxPreference {
	public static String activeKey = "location_gps.active";

	public LocationGPSPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setKey("location_gps");
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

public static class ValueHolder extends BooleanPreference {
	private Method isLocationEnabledMethod;

	public ValueHolder(Context context) {
		super("location_gps", context, R.string.location_gps_short);

		// Looked up by reflection, since the method is not available on every platform version
		try	{
			isLocationEnabledMethod = Settings.Secure.class.getMethod("isLocationProviderEnabled", new Class[] { ContentResolver.class, String.class });
		}
		catch (Throwable e) {
			Log.w("LocationGPSPreference", "Could not get isLocationProviderEnabled method, cause" + e.toString());
		}
	}

	public ValueHolder(Context context, SharedPreferences settings) {
		this(context);

		this.preferences = settings;
	}

	private boolean queryLocationEnabled() {
		// Any failure is logged and reported as disabled, including a null method field or a
		// non-Boolean result.
		boolean result = false;
		try {
			ContentResolver cr = this.context.getContentResolver();
			// The method is static, so the receiver is null; the arguments are the resolver and
			// the provider name gps.
			result = ((Boolean)this.isLocationEnabledMethod.invoke(null, new Object[] { cr, "gps" })).booleanValue();
		} catch (Throwable e) {
			Log.e("LocationGPSPreference", "Could not get isLocationProviderEnabled method", e);
		}
		return result;
	}

	@Override
	public final void setValue(Object value) {
		checked = queryLocationEnabled();
	}

	@Override
	public final boolean isAvailable() {
		// Needs SDK above 3, then either SDK below 10 or one of the three firmware flags, and a
		// successful lookup. For example, SDK 10 with every flag false is unavailable.
		return Environment2.sdkVersion > 3 && (Environment2.sdkVersion < 10 || Environment2.isCyanogenMod || Environment2.cmBasedFirmware || Environment2.gpsHack) && isLocationEnabledMethod != null;
	}

	/**
	 * Acts only when the live state differs from checked; the switch itself is handed to
	 * ProfileApplier.requestSettingChange.
	 */
	@Override
	protected final void apply() {
		if (isAvailable() && queryLocationEnabled() != checked)
			ProfileApplier.requestSettingChange(context, 3);
	}
}
}
