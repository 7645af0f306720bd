package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box for mobile data, backed by its ValueHolder.
 */
public class MobileDataPreference extends CheckBoxPreference {
	/**
	 * Public and mutable; follows the same "<key>.active" form as the other settings.
	 */
	public static String activeKey = "mobile_data.active";

	public MobileDataPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setKey("mobile_data");
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new MobileDataPreference$ValueHolder(getContext());
	}
}
