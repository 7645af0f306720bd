package com.torrovo.profiles.manager.rulesengine;

/**
 * One entry of RuleIntents: the app it belongs to, the label shown to the user, the intent action
 * with its extras, an explicit component, and the lowest version code of the app that knows it.
 */
final class RuleDescriptor {
	private final String name;
	private final String altName;
	/** the label. */
	final String primary;
	/** the intent action, may be null. */
	final String secondary;
	/** the component's package and class. */
	final String title, subtitle;
	/** extra keys, their kinds (0 int, 1 boolean) and values. */
	final String[] options;
	final int[] optionIds;
	final String[] optionLabels;
	/** the lowest version code. */
	final int kind;

	RuleDescriptor(String name, String altName, String label, String action, String[] extraKeys, int[] extraTypes, String[] extraValues, int minVersion) {
		this.name = name;
		this.altName = altName;
		this.primary = label;
		this.secondary = action;
		this.title = null;
		this.subtitle = null;
		this.options = extraKeys;
		this.optionIds = extraTypes;
		this.optionLabels = extraValues;
		this.kind = minVersion;
	}

	RuleDescriptor(String name, String label, String action, int minVersion) {
		this(name, null, label, action, null, null, null, minVersion);
	}

	RuleDescriptor(String name, String label, String action, String componentPkg, String componentClass) {
		this.name = name;
		this.altName = null;
		this.primary = label;
		this.secondary = action;
		this.title = componentPkg;
		this.subtitle = componentClass;
		this.options = null;
		this.optionIds = null;
		this.optionLabels = null;
		this.kind = 0;
	}

	/** Whether the app label is this entry's name or other name, ignoring case. */
	boolean matchesName(String appLabel) {
		return name.equalsIgnoreCase(appLabel) || (altName != null && altName.equalsIgnoreCase(appLabel));
	}
}
