/*
 * Blocks a caller while the phone is in a call. One shared instance registers a phone state
 * receiver only while at least one thread is waiting, and registrationCount tracks how many are.
 * Each waiter sleeps on lock and rechecks the telephony call state whenever it wakes, or after two
 * minutes at most. Registration and release both run under lock, so the count and the receiver
 * registration stay in step across concurrent waiters.
 */
package com.android.settings.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

/**
 * Checks if a call is in progress and waits until it ends.
 * 
 */
public final class BluetoothCallGuard {
    /**
     * Interval in millis after which the call state is rechecked while waiting.
     */
    private static final int IN_CALL_WAIT_TIMEOUT_MILLIS = 2 * 60 * 1000; // 2 minutes

    /**
     * The singleton instance.
     */
    private static BluetoothCallGuard instance = null;

    /**
     * The context.
     */
    private Context context;

    /**
     * The lock.
     */
    final Object lock = new Object();

    /**
     * The phone state receiver.
     */
    private BroadcastReceiver phoneStateReceiver = new PhoneStateReceiver(
            this);

    /**
     * The number of times registered.
     */
    private int registrationCount;

    /**
     * The telephony manager.
     */
    private TelephonyManager telephonyManager;

    /**
     * Constructor.
     * 
     * @param context
     *            The context.
     */
    private BluetoothCallGuard(Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The first caller's context is kept for the lifetime of the singleton; contexts passed later
     * are ignored.
     */
    public static synchronized BluetoothCallGuard getInstance(
            Context context) {
        if (instance == null) {
            instance = new BluetoothCallGuard(context);
        }
        return instance;
    }

    /**
     * Undoes one registration; the receiver is unregistered only when the last waiter leaves, so
     * overlapping waits share one registration.
     */
    private void releaseReceiver() {
        synchronized (lock) {
            registrationCount--;
            if (registrationCount == 0) {
                context.unregisterReceiver(phoneStateReceiver);
                if (Environment2.debugLogging) {
                    ProfileStorage.logMessage("SP:PhoneState",
                            "Unregistered phone state receiver");
                }
            }
        }
    }

    /**
     * Ringing and off-hook both count as being in a call; only the idle state returns false.
     */
    public final boolean isInCall() {
        int state = telephonyManager.getCallState();
        return state != TelephonyManager.CALL_STATE_IDLE;
    }

    public final void waitForCallEnd() {
        if (Environment2.debugLogging) {
            ProfileStorage.logMessage("SP:PhoneState",
                    "Wait until phone call ends, rechecking timeout:"
                            + IN_CALL_WAIT_TIMEOUT_MILLIS + "");
        }

        synchronized (lock) {
            if (isInCall()) {
                synchronized (lock) {
                    // Only the first concurrent waiter registers, taking the count from 0 to 1;
                    // later waiters just increment it.
                    if (registrationCount == 0) {
                        context.registerReceiver(phoneStateReceiver,
                                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                        if (Environment2.debugLogging) {
                            ProfileStorage.logMessage("SP:PhoneState",
                                    "Registered phone state receiver");
                        }
                    }
                    registrationCount++;
                }

                try {
                    while (isInCall()) {
                        try {
                            // wait releases lock while sleeping, so other threads can enter
                            // waitForCallEnd or releaseReceiver; the timeout caps each sleep at
                            // two minutes, so the call state is re-read even without a wakeup.
                            lock.wait(IN_CALL_WAIT_TIMEOUT_MILLIS);
                        } catch (InterruptedException ex) {
                            if (Environment2.debugLogging) {
                                ProfileStorage.logMessage("SP:PhoneState",
                                        "Interrupted: waiting until phone call ends");
                            }
                            // An interrupt ends the wait early, even though the call may still be
                            // active.
                            break;
                        }
                    }
                } finally {
                    // Running in finally keeps the registration count balanced even if the wait
                    // loop throws.
                    releaseReceiver();
                }
            }
        }
        if (Environment2.debugLogging) {
            ProfileStorage.logMessage("SP:PhoneState",
                    "Waited phone state is idle");
        }
    }
}
