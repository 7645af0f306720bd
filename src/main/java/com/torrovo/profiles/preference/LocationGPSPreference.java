package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box for the GPS provider, backed by its ValueHolder.
 */
public class LocationGPSPreference extends CheckBoxPreference {
	/**
	 * Public and mutable; follows the "<key>.active" form that Network4gPreference looks for in
	 * stored preferences.
	 */
	public static String activeKey = "location_gps.active";

	public LocationGPSPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setKey("location_gps");
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new LocationGPSPreference$ValueHolder(getContext());
	}
}
