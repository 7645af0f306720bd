/*
 * Phone state callback feeding the service's shared rule state. Cell changes are stored, and only
 * a change reported by updateCell notifies the optional AutoSave session and cell listener; call
 * changes update the call number and fire the call rules before the scheduled check.
 */
package com.torrovo.profiles.manager;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torrovo.profiles.manager.rulesengine.CellInfo;

/**
 * Cell and call state for the service: a new cell goes to the AutoSave session and the cells
 * screen; the call number goes to the environment, whose call rules are evaluated at once.
 */
final class AutoProfilePhoneStateListener extends PhoneStateListener {

	private AutoProfileService service;

	AutoProfilePhoneStateListener(AutoProfileService service) {
		this.service = service;
	}

	@Override
	public final void onCellLocationChanged(CellLocation location) {
		// The listeners and the check run only when updateCell returns true.
		if (location != null && service.ruleState.updateCell(location)) {
			CellInfo cell = service.ruleState.getCell();
			if (service.autoSaveSession != null) service.autoSaveSession.saveIfMatched(cell);
			if (service.cellChangeListener != null) service.cellChangeListener.onCellChanged(cell);
			service.ruleCheckHandler.scheduleUpdate(false);
		}
	}

	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		// The current call number: null when idle, "" when the number is unknown.
		service.ruleState.setCallNumber(state == TelephonyManager.CALL_STATE_IDLE ? null
				: (incomingNumber == null ? "" : incomingNumber));
		// Rules are fired directly, before the scheduled check, so call rules react without
		// waiting.
		service.ruleFlags.fireRules(service.ruleState);
		service.ruleCheckHandler.scheduleUpdate(false);
	}
}
