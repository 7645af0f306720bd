package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.WifiConditionActivity;

/**
 * Holds while the phone is connected to a Wi-Fi network.
 */
public final class WifiCondition extends OperatorCondition implements ConditionMarker {

	public WifiCondition() {
	}

	public WifiCondition(String params) {
		super(params);
	}

	@Override
	public String getType() {
		return "wifi";
	}

	@Override
	protected boolean evaluate(Environment2 env) {
		return env.isConnectedToWifi();
	}

	@Override
	public long getFlags() {
		return 4L;
	}

	@Override
	public int getViewId() {
		return R.id.wifi_condition;
	}

	@Override
	public String getDetails() {
		return AppInitializer.getString(inverted ? R.string.wifi_not_connected : R.string.wifi_connected);
	}

	@Override
	public Class getActivityClass() {
		return WifiConditionActivity.class;
	}

	@Override
	public String toString() {
		return getDetails();
	}
}
