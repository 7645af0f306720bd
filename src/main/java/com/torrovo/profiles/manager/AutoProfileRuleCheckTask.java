/*
 * Self-reposting Runnable on the service's rule check handler; each run requests a check and
 * re-posts with the current period, so a period change takes effect on the next run.
 */
package com.torrovo.profiles.manager;

import com.torrovo.profiles.manager.rulesengine.Environment2;

/**
 * The periodic rule check ("rulescheck_period_settings"): schedules a check, then posts itself
 * again while the period is at least 30 seconds.
 */
final class AutoProfileRuleCheckTask implements Runnable {

	private AutoProfileService service;

	AutoProfileRuleCheckTask(AutoProfileService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		service.ruleCheckHandler.scheduleUpdate(false);
		// Example: a period below 30000 ms, such as 0, ends the chain.
		if (Environment2.ruleCheckPeriodMillis >= 30 * 1000) {
			service.ruleCheckHandler.postDelayed(this, Environment2.ruleCheckPeriodMillis);
		}
	}
}
