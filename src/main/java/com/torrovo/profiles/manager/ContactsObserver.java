/*
 * Content observer held by the service that recomputes the rules engine's cached contact data and
 * then requests a rule check.
 */
package com.torrovo.profiles.manager;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the contacts for INCOMING_CALL rules: a change reloads the group numbers cache that the
 * contact conditions read, then schedules a rule check.
 */
final class ContactsObserver extends ContentObserver {

	private AutoProfileService service;

	ContactsObserver(AutoProfileService service, Handler handler) {
		super(handler);
		this.service = service;
	}

	@Override
	public final void onChange(boolean selfChange) {
		// The cache is refreshed first so the scheduled check reads the new numbers.
		service.rulesEngine.refreshEventCache(service);
		service.ruleCheckHandler.scheduleUpdate(false);
	}
}
