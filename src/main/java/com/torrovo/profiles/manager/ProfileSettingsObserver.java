/*
 * Asks AutoProfileService to schedule a refresh whenever the observed content changes.
 */
package com.torrovo.profiles.manager;

import android.database.ContentObserver;
import android.os.Handler;

final class ProfileSettingsObserver extends ContentObserver{

	private AutoProfileService service;
	
	ProfileSettingsObserver(AutoProfileService service, Handler handler) {
		super(handler);
		this.service = service;
	}
	
	@Override
	public final boolean deliverSelfNotifications() {
		return true;
	}

	@Override
	public final void onChange(boolean selfChange) {
		service.scheduleRefresh();
	}
}
