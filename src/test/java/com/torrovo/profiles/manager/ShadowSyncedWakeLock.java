package com.torrovo.profiles.manager;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Host setup (ruling 5): Robolectric's wake lock takes acquire() without its lock while release() holds it, so the
 * service's rule threads and main thread acquiring and releasing at once can break its list; a device's wake lock is
 * thread-safe.
 */
@Implements(PowerManager.WakeLock.class)
public class ShadowSyncedWakeLock extends ShadowPowerManager.ShadowWakeLock {

    @Implementation
    @Override
    protected synchronized void acquire() {
        super.acquire();
    }
}
