/*
 * Owns a cached Bluetooth adapter state and performs enable and disable requests one at a time on
 * a dedicated handler thread. setBluetoothEnabled posts a message; handleMessage may first wait
 * for a phone call to end, then, under stateLock, waits out transitional states and calls the
 * device proxy until it reports success or ten tries pass. Broadcasts arriving through the
 * registrar update the cache with setState, which wakes the handler when a stable state is
 * reached. The value -1000 marks the state as unknown and makes the next getState read it from the
 * adapter.
 */
package com.android.settings.bluetooth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

/**
 * Tracks the Bluetooth adapter state and switches it on a background handler thread.
 * 
 */
public final class BluetoothStateManager implements Handler.Callback {
    private static BluetoothStateManager instance;
    private Context context;
    private BluetoothDeviceProxy deviceProxy;
    private BluetoothReceiverRegistrar receiverRegistrar;
    private Handler handler;
    private boolean initialized;
    /**
     * Read and written only under stateLock.
     */
    private int state;
    private Object stateLock;

    private BluetoothStateManager(Context context) {
        // Starts unknown so the first getState queries the adapter.
        this.state = -1000;
        this.stateLock = new Object();
        this.context = context;
    }

    public static synchronized BluetoothStateManager getInstance(
            Context context) {
        if (instance == null) {
            instance = new BluetoothStateManager(context);
        }

        // Initialization is retried on every call until a device proxy can be created; until then
        // null is returned and no receiver or thread exists.
        if (!instance.initialized) {
            instance.deviceProxy = BluetoothDeviceProxy
                    .getInstance(instance.context);
            if (instance.deviceProxy != null) {
                instance.receiverRegistrar = new BluetoothReceiverRegistrar(instance);
                instance.receiverRegistrar.register(instance.context);

                // Created once, after a successful proxy lookup; the thread's looper runs
                // handleMessage for every posted request.
                HandlerThread handlerThread = new HandlerThread("SPF BTManager");
                handlerThread.start();

                instance.handler = new Handler(handlerThread.getLooper(), instance);
                instance.initialized = true;
            }
        }

        // Callers only get an instance whose handler is set, so setBluetoothEnabled can post to
        // it.
        if (instance.initialized)
            return instance;
        else
            return null;
    }

    private void refreshState() {
        // Reads the adapter directly: enabled maps to ON and anything else to OFF, since isEnabled
        // cannot report a transitional state.
        int newState = this.deviceProxy != null ? this.deviceProxy.isEnabled()
                ? BluetoothDeviceProxy.STATE_ON
                : BluetoothDeviceProxy.STATE_OFF
                : -1000;
        setState(newState);
    }

    public final int getState() {
        int result;
        synchronized (this.stateLock) {
            // Refreshes lazily, only when the state is unknown; otherwise it returns the cached
            // value from the last broadcast or refresh.
            if (this.state == -1000) {
                refreshState();
            }
            result = this.state;
        }
        return result;
    }

    final void setState(int newState) {
        synchronized (this.stateLock) {
            this.state = newState;
            // Only stable states notify, so a handler waiting through a transition keeps waiting
            // when TURNING_ON or TURNING_OFF arrives.
            if (newState == BluetoothDeviceProxy.STATE_ON || newState == BluetoothDeviceProxy.STATE_OFF) {
                this.stateLock.notifyAll();
            }
        }
    }

    public final void setBluetoothEnabled(boolean enabled) {
        // Requests are queued with code 200 and handled in order on the handler thread, so this
        // call does not block.
        Message msg = Message.obtain(this.handler, 200);

        Bundle bundle = new Bundle();
        bundle.putBoolean("bt_enabled", enabled);

        msg.setData(bundle);
        msg.sendToTarget();
    }

    public final Object getStateLock() {
        return this.stateLock;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean handled = false;
        boolean enabled;
        // An interrupt during a wait skips the remaining tries and returns false.
        try {
            switch (msg.what) {
                case 200:
                    enabled = msg.getData().getBoolean("bt_enabled");
                    // Switching off is postponed while a call is active; this thread blocks until
                    // the call ends, without the state lock, so getState and broadcasts go on.
                    BluetoothCallGuard monitor =
                            BluetoothCallGuard.getInstance(this.context);
                    // Only switching off is delayed, and only when the adapter is not already off.
                    if (!enabled && getState() != BluetoothDeviceProxy.STATE_OFF && monitor.isInCall()) {
                        if (Environment2.debugLogging) {
                            ProfileStorage.logMessage("SP:BluetoothDevice",
                                    "Postpone BT switching off untile phone call ends");
                        }
                        monitor.waitForCallEnd();
                        if (Environment2.debugLogging) {
                            ProfileStorage.logMessage("SP:BluetoothDevice",
                                    "Continue BT switching off");
                        }
                    }
                    synchronized (this.stateLock) {
                        // At most 10 tries; each failed enable or disable re-reads the state and
                        // waits up to 1 s with the lock released, so a failing adapter is given
                        // up after about 10 s.
                        for (int i = 0; i < 10; i++) {
                            // getState re-enters stateLock, which this thread already holds.
                            int state = getState();
                            if ((state == BluetoothDeviceProxy.STATE_TURNING_ON)
                                    || (state == BluetoothDeviceProxy.STATE_TURNING_OFF)) {
                                if (Environment2.debugLogging) {
                                    ProfileStorage.logMessage("SP:BluetoothDevice",
                                            "Wait until state changed:" +
                                                    BluetoothDeviceProxy.stateToString(state));
                                }
                                // Waits without a timeout, releasing the lock, until setState
                                // reports ON or OFF; the state is then re-read.
                                this.stateLock.wait();
                                state = getState();

                                if (Environment2.debugLogging) {
                                    ProfileStorage.logMessage("SP:BluetoothDevice",
                                            "Notified state changed:" +
                                                    BluetoothDeviceProxy.stateToString(state));
                                }
                            }
                            // Switches unless the adapter is already at the target: e.g. enabled
                            // true with state ON skips, while enabled true with OFF, a
                            // transitional value or -1000 calls enable.
                            if ((((state != BluetoothDeviceProxy.STATE_ON) || (!enabled)) &&
                                    ((state != BluetoothDeviceProxy.STATE_OFF) || (enabled)))) {
                                boolean result = false;
                                if (enabled) {
                                    // This value is used only in the log message; the cache is
                                    // updated later by a broadcast or a refresh.
                                    state = BluetoothDeviceProxy.STATE_ON;

                                    if (Environment2.debugLogging) {
                                        ProfileStorage.logMessage("SP:BluetoothDevice",
                                                "Changing state:" +
                                                        BluetoothDeviceProxy.stateToString(state));
                                    }

                                    result = this.deviceProxy.enable();
                                } else {
                                    state = BluetoothDeviceProxy.STATE_OFF;

                                    if (Environment2.debugLogging) {
                                        ProfileStorage.logMessage("SP:BluetoothDevice",
                                                "Changing state:" +
                                                        BluetoothDeviceProxy.stateToString(state));
                                    }

                                    result = this.deviceProxy.disable();
                                }
                                // A false result from the adapter triggers a state re-read and a
                                // pause of up to one second before the next try.
                                if (!result) {
                                    if (Environment2.debugLogging) {
                                        ProfileStorage.logMessage("SP:BluetoothDevice",
                                                "setBluetoothEnabled call, manager didn't return success for enabled:"
                                                        + enabled + " Sync state and try:"
                                                        + i + " time");
                                    }

                                    refreshState();
                                    // The timed wait releases the lock, so broadcasts can update
                                    // the state and wake this thread early.
                                    this.stateLock.wait(1000L);
                                } else {
                                    // Success ends the loop without waiting for the adapter to
                                    // reach the target state.
                                    break;
                                }
                            } else {
                                if (Environment2.debugLogging) {
                                    ProfileStorage.logMessage("SP:BluetoothDevice",
                                            "No need to change state:" +
                                                    BluetoothDeviceProxy.stateToString(state));
                                }
                                break;
                            }
                        }
                        // Reported as handled even when all ten tries fail.
                        handled = true;
                    }
                    break;
                default:
                    break;
            }
        } catch (InterruptedException ex) {
        }
        // False only for other message codes or after an interrupt.
        return handled;
    }
}
