/*
 * Builds an already active rule that, within a time window starting now, reactivates a given
 * profile and shows a notification-bar message.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;

public final class TemporaryDeactivation extends Rule {

	public TemporaryDeactivation(final Context context, final String profileToReactivate, final int durationMinutes) {
		final long deactivationTime = System.currentTimeMillis();
		// Minutes to milliseconds, e.g. 15 minutes gives 15 * 1000 * 60 = 900000 ms after the
		// current time.
		final long reactivationTime = System.currentTimeMillis() + (durationMinutes * 1000 * 60); 

		addCondition(new EpochCondition(deactivationTime, reactivationTime));
		addAction(new ActivateProfileAction(profileToReactivate, context));
		final NotifyRuleAction notifyAction = new NotifyRuleAction();
		notifyAction.setTextOff(String.format(AppInitializer.getString(R.string.temp_deactivating), profileToReactivate));
		notifyAction.setNotifyBar(true);
		addAction(notifyAction);
		markActive();
	}
}
