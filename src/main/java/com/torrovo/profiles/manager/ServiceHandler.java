/*
 * scheduleUpdate takes the service wake lock before posting, and each work method releases it in a
 * finally block, so the device stays awake until that piece of work ends. An update refreshes the
 * calendar and the listeners when their due times pass, stops an expired auto-save, evaluates the
 * rule flags, runs daily maintenance and checks the active rules. A condition check sends an
 * ordered broadcast to the plugin's component with the current state of each of its conditions,
 * and a PluginCheckResultReceiver collects the reply.
 */
package com.torrovo.profiles.manager;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrovo.profiles.util.FileUtils;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.plugin.PluginCondition;
import com.torrovo.profiles.plugin.PluginManager;
import com.torrovo.profiles.profile.ProfileStorage;

import java.util.Collection;
import java.util.concurrent.Semaphore;

/**
 * Runs the service's work messages on one thread: 1 runs an update, 3 is the watchdog, 2 asks a
 * plugin to check its conditions.
 */
final class ServiceHandler extends Handler
{
	private Context context;
	final AutoProfileService service;
	/**
	 * Fair single-permit semaphore held while an update runs, which is what isBusy reports.
	 */
	private final Semaphore lock;

	ServiceHandler(AutoProfileService service)
	{
		this.service = service;
		context = service;
		lock = new Semaphore(1, true);
	}

	private synchronized void deliverCheckCondition(String pkg, Bundle state)
	{
		try {
			Collection<PluginCondition> conditions = service.ruleFlags.getConditions(pkg);
			// The early returns still pass through finally, so the wake lock is released.
			if(conditions == null || conditions.isEmpty())
				return;
			Bundle conditionStates = new Bundle();
			for (PluginCondition condition : conditions)
				conditionStates.putBundle(String.valueOf(condition.getId()), condition.getState());
			if (Environment2.debugLogging)
				ProfileStorage.logDebug("Send broadcast:" + "com.torrovo.profiles.plugin.CHECK_CONDITION" + ", plugin:" + pkg);
			ComponentName cn = PluginManager.getInstance().getComponent(context, pkg);
			Intent conditionCheck = null;
			if (cn != null)
			{
				conditionCheck = new Intent("com.torrovo.profiles.plugin.CHECK_CONDITION");
				conditionCheck.setComponent(cn);
				conditionCheck.putExtra("state", state);
				conditionCheck.putExtra("states", conditionStates);
			}
			if (conditionCheck == null)
			{
				return;
			} else
			{
				service.sendOrderedBroadcast(conditionCheck, null, new PluginCheckResultReceiver(this, pkg, conditions), null, -1, null, null);
				return;
			}
		}
		finally {
			service.wakeLock.release();
		}
	}

	private synchronized void performUpdate(boolean isWakeupTimeInPast)
	{
		long now = System.currentTimeMillis();
		try {
			if (now > service.nextCalendarCheck)
				service.scheduleRefresh();
			if (service.autoSaveSession != null && now > service.autoSaveSession.expiryTime)
				service.stopAutoSave();
			service.ruleFlags.evaluate(service.ruleState, service.wakeLock);
			if (now > service.nextRuleCheck)
				service.refreshListeners();
			// once a day
			if (now - Environment2.lastSyncTime > AlarmManager.INTERVAL_DAY)
			{
				FileUtils.runDailyMaintenance(context);
				Environment2.lastSyncTime = now;
				RulesManager.saveSettings(context);
			}
			service.checkActiveRules(isWakeupTimeInPast);
		}
		finally {
			service.wakeLock.release();
		}
	}

	public final void scheduleUpdate(boolean isWakeupTimeInPast)
	{
		// Only one update is queued at a time; a call made while one is pending is dropped without
		// taking the wake lock, keeping acquire and release paired, and its isWakeupTimeInPast
		// value is lost.
		if (!hasMessages(1))
		{
			service.wakeLock.acquire();
			Message message = obtainMessage(1);
			Bundle data = new Bundle();
			data.putBoolean("is_wakeup_time_in_past", isWakeupTimeInPast);
			message.setData(data);
			sendMessage(message);
		}
	}

	public final boolean isBusy()
	{
		return lock.availablePermits() == 0;
	}

	public final void scheduleWatchdog()
	{
		if (!hasMessages(3) && Environment2.watchdogMillis > 0L)
		{
			service.scheduleAlarm("watchdog", Environment2.watchdogMillis);
			// The message fires 100 ms before the alarm, e.g. 60000 ms posts at 59900 ms; handling
			// it calls scheduleWatchdog again, so the cycle repeats while watchdogMillis stays
			// positive.
			sendMessageDelayed(obtainMessage(3), Environment2.watchdogMillis - 100L);
		}
	}

	public final void handleMessage(Message message)
	{
		switch (message.what)
		{
		case 1: // run an update
			// tryAcquire never blocks; the update runs even without the permit, and only a permit
			// actually obtained is released.
			boolean permitAcquired = lock.tryAcquire();
			try
			{
				Bundle data = message.getData();
				boolean isWakeupTimeInPast = false;
				// A message without data runs with false.
				if (data != null)
					isWakeupTimeInPast = data.getBoolean("is_wakeup_time_in_past");
				performUpdate(isWakeupTimeInPast);
			}
			finally
			{
				if (permitAcquired)
					lock.release();
			}
			break;

		case 3: // watchdog
			scheduleWatchdog();
			break;

		case 2: // ask a plugin to check its conditions
			Bundle data = message.getData();
			String pkg = data.getString("plugin_package");
			Bundle conditionState = data.getBundle("state");
			deliverCheckCondition(pkg, conditionState);
			break;

		default:
			break;
		}
	}
}
