package com.torrovo.profiles.manager.rulesengine;

/**
 * Marks a condition whose result may be inverted.
 */
public interface ConditionMarker {
}
