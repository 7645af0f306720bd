package com.torrovo.profiles.manager.rulesengine;

/**
 * Hears that a rule check has run.
 */
public interface Reloadable {
	public void reload();
}
