package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BasePreference;
import android.preference2.ListPreference;
import android.util.AttributeSet;

/**
 * List setting for the preferred network mode; the ValueHolder keeps the mode number as a string.
 */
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

		// Key fixed to "network_mode", matching the ValueHolder key.
		setKey("network_mode");
	}

	@Override
	protected final BasePreference createValueHolder() {
		return new NetworkModePreference$ValueHolder(getContext());
	}
}
