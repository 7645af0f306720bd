/*
 * Refreshes the controller's preference on each registered broadcast, reading the state from the
 * manager rather than from the intent.
 */
package com.android.settings.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redirects broadcast intents to the controller.
 *
 */
final class BluetoothPreferenceReceiver extends BroadcastReceiver {
    private BluetoothController controller;

    BluetoothPreferenceReceiver(BluetoothController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intent contents are ignored; getState refreshes from the adapter when the cached state
        // is unknown.
        controller.updateState(controller.manager.getState());
    }
}
