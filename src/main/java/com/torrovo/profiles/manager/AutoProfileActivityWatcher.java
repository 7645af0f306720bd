/*
 * Binder stub that writes to the service's shared rule state and handler; the activity id is
 * ignored and the top task is asked for instead.
 */
package com.torrovo.profiles.manager;

import android.app.ActivityManager;
import android.app.IActivityWatcher;

import java.util.List;

/**
 * Told by the activity manager when an activity resumes: stores the package of the top task for
 * the running-app rules and schedules a rule check.
 */
final class AutoProfileActivityWatcher extends IActivityWatcher.Stub {

	private AutoProfileService service;

	AutoProfileActivityWatcher(AutoProfileService service) {
		this.service = service;
	}

	@Override
	public final void activityResuming(int activityId) {
		List<ActivityManager.RunningTaskInfo> tasks = service.activityManager.getRunningTasks(1);
		// No task or no top activity leaves the stored foreground app as it was, but a check is
		// still scheduled.
		if (!tasks.isEmpty() && tasks.get(0).topActivity != null) {
			service.ruleState.setForegroundApp(tasks.get(0).topActivity.getPackageName());
		}
		service.ruleCheckHandler.scheduleUpdate(false);
	}
}
