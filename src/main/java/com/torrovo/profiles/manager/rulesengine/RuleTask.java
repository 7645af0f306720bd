/*
 * Runs one rule's activation or deactivation actions when the task is run rather than during
 * evaluation, and releases the wake lock that evaluate acquired before creating it.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.os.PowerManager;

final class RuleTask implements Runnable {
    private final Environment2 context;

    private final boolean activating;

    private final PowerManager.WakeLock wakeLock;

    private Rule rule;

    RuleTask(Rule rule, PowerManager.WakeLock wakeLock, Environment2 context, boolean activating) {
        this.rule = rule;
        this.wakeLock = wakeLock;
        this.context = context;
        this.activating = activating;
    }

    @Override
    public final void run() {
        try {
            rule.runActions(context, activating);
        } finally {
            // In finally, so the lock is released even if an action throws.
            wakeLock.release();
        }
    }
}
