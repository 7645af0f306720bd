package com.android.settings.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Registers a receiver that forwards Bluetooth state changes
 * to the Bluetooth state manager.
 *
 */
public final class BluetoothReceiverRegistrar {
    
    /**
     * The bluetooth manager.
     */
    BluetoothStateManager manager;
    
    /**
     * The receiver.
     */
    private BroadcastReceiver receiver;

    /**
     * Constructor.
     * 
     * @param manager The Bluetooth state manager.
     */
    public BluetoothReceiverRegistrar(BluetoothStateManager manager) {
        // The redirector reads manager through this registrar only when a broadcast arrives, so
        // manager just has to be set before register().
        this.receiver = new BluetoothEventRedirector(this);
        this.manager = manager;
    }

    /**
     * Registers the receiver for Bluetooth state changes.
     */
    public final void register(Context context) {
        final IntentFilter filter = new IntentFilter();
        // The action string depends on the SDK level chosen in BluetoothDeviceProxy.
        filter.addAction(BluetoothDeviceProxy.ACTION_STATE_CHANGED);
        context.registerReceiver(
                this.receiver, 
                filter);
    }
}
