/*
 * Selects whether a delay dialog sets a rule's activation or deactivation delay.
 */
package com.torrovo.profiles.manager;

public enum DelayType {
    ACTIVATION,
    DEACTIVATION;
}
