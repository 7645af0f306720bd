/*
 * Contract for rule parts that report a duration in milliseconds.
 */
package com.torrovo.profiles.manager.rulesengine;

public interface Timed {
	public long getDurationMillis();
}
