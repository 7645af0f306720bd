/*
 * Turns adapter state-change broadcasts into BluetoothStateManager.setState calls made under the
 * manager's state lock. Holding that lock means an update lands only while the manager's handler
 * thread is waiting or outside its switching block, never in the middle of an enable or disable
 * call.
 */
package com.android.settings.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

/**
 * Forwards Bluetooth state change broadcasts to the Bluetooth state manager.
 *
 */
final class BluetoothEventRedirector extends BroadcastReceiver {
    /**
     * The registrar holding the state manager.
     */
    private BluetoothReceiverRegistrar registrar;

    /**
     * Constructor.
     * 
     * @param registrar The registrar holding the state manager.
     */
    BluetoothEventRedirector(BluetoothReceiverRegistrar registrar) {
        super();
        this.registrar = registrar;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        synchronized (registrar.manager.getStateLock()) {
            if (Environment2.debugLogging) {
                ProfileStorage.logMessage("SP:BluetoothDevice",
                        "BluetoothEventRedirector, received action: " + intent.getAction());
            }
    
            if (intent.getAction().equals(BluetoothDeviceProxy.ACTION_STATE_CHANGED)) {
                // A missing extra yields -1000, the manager's unknown state, so the next getState
                // re-reads the adapter.
                int updatedState = intent.getIntExtra(
                        BluetoothDeviceProxy.EXTRA_STATE,
                        -1000);
    
                if (Environment2.debugLogging) {
                    ProfileStorage.logMessage("SP:BluetoothDevice",
                            "BluetoothEventRedirector, received state:"
                                    + BluetoothDeviceProxy.stateToString(updatedState));
                }
                // When the new state is ON or OFF, setState wakes the threads waiting on the lock.
                registrar.manager.setState(updatedState);
            }
        }
    }
}
