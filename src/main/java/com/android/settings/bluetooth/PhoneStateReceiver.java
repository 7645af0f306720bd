/*
 * Each received broadcast becomes a notifyAll on the guard's lock object; the intent's contents
 * are never read.
 */
package com.android.settings.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes the threads waiting in BluetoothCallGuard.waitForCallEnd on each phone state change; they
 * re-check the call state themselves.
 */
final class PhoneStateReceiver extends BroadcastReceiver {
    private final BluetoothCallGuard guard;

    PhoneStateReceiver(BluetoothCallGuard guard) {
        this.guard = guard;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // notifyAll requires holding the monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (guard.lock) {
            guard.lock.notifyAll();
        }
    }
}
