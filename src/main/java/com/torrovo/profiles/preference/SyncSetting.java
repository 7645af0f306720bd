/*
 * Common on/off contract shared by the sync switch variants.
 */
package com.torrovo.profiles.preference;

public abstract class SyncSetting {
    public abstract void setEnabled(boolean enabled);

    public abstract boolean isEnabled();
}
