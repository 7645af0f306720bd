/*
 * Maps the sync switch straight onto ContentResolver's static master auto-sync flag, reading and
 * writing it with no caching or change check.
 */
package com.torrovo.profiles.preference;

import android.content.ContentResolver;

public final class MasterSyncSetting extends SyncSetting {
    @Override
    public final void setEnabled(boolean enabled) {
        ContentResolver.setMasterSyncAutomatically(enabled);
    }

    @Override
    public final boolean isEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }
}
