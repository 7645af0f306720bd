package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.RunningAppConditionActivity;

/**
 * Holds while the chosen app is in the foreground. Stored as "package~label".
 */
public final class RunningAppCondition extends OperatorCondition implements ConditionMarker {

	private String appName;
	private String label;

	public RunningAppCondition() {
	}

	public RunningAppCondition(String params) {
		parseParams(params);
	}

	@Override
	protected String parseParams(String params) {
		String rest = super.parseParams(params);
		if (rest != null) {
			int sep = rest.indexOf('~');
			appName = sep < 0 ? rest : rest.substring(0, sep);
			label = sep < 0 ? rest : rest.substring(sep + 1);
		}
		return null;
	}

	@Override
	public void appendParams(StringBuilder buffer) {
		super.appendParams(buffer);
		if (appName != null) buffer.append(appName).append('~').append(label);
	}

	@Override
	public String getType() {
		return "runningApp";
	}

	public boolean isAppSelected() {
		return appName != null && appName.length() > 0;
	}

	public String getAppName() {
		return appName;
	}

	public String getLabel() {
		return label;
	}

	public void setAppAndLabel(String pkg, String label) {
		this.appName = pkg;
		this.label = label;
	}

	@Override
	protected boolean evaluate(Environment2 env) {
		return appName != null && appName.equals(env.getForegroundApp());
	}

	@Override
	public long getFlags() {
		return 262144L;
	}

	@Override
	public String getDetails() {
		return String.format(AppInitializer.getString(inverted ? R.string.app_not_running : R.string.app_running),
				isAppSelected() ? label : "?");
	}

	@Override
	public Class getActivityClass() {
		return RunningAppConditionActivity.class;
	}

	@Override
	public String toString() {
		return getDetails();
	}
}
