package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.plugin.PluginCondition;
import com.torrovo.profiles.profile.ProfileStorage;

import java.util.Collection;

/**
 * Final receiver of a plugin's CHECK_CONDITION broadcast: the result extras hold, under each
 * condition id, whether that condition is met. The flags are stored and a rule check scheduled.
 */
final class PluginCheckResultReceiver extends BroadcastReceiver {

	private final ServiceHandler handler;
	private final String pkg;
	private final Collection<PluginCondition> conditions;

	PluginCheckResultReceiver(ServiceHandler handler, String pkg, Collection<PluginCondition> conditions) {
		this.handler = handler;
		this.pkg = pkg;
		this.conditions = conditions;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Bundle result = getResultExtras(false);
		for (PluginCondition condition : conditions) {
			String key = String.valueOf(condition.getId());
			handler.service.ruleState.setPluginConditionMet(condition.getId(), result != null && result.getBoolean(key));
		}
		if (Environment2.debugLogging)
			ProfileStorage.logDebug("Condition check result from plugin:" + pkg);
		handler.scheduleUpdate(false);
	}
}
