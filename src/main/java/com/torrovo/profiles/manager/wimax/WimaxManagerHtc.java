/*
 * Controls WiMAX through the "wimax" system service by reflection. It looks up getWimaxState and
 * setWimaxEnabled(boolean) once in the constructor and invokes them later.
 */
package com.torrovo.profiles.manager.wimax;

import android.content.Context;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

import java.lang.reflect.Method;

public final class WimaxManagerHtc extends WimaxManager {
	private Object service;
	private Method getStateMethod;
	private Method setEnabledMethod;

	/**
	 * Throws NoSuchMethodException when the service lacks either method; create catches it and
	 * returns null.
	 */
	private WimaxManagerHtc(Object service) throws NoSuchMethodException {
		this.service = service;
		getStateMethod = service.getClass().getMethod("getWimaxState");
		setEnabledMethod = service.getClass().getMethod("setWimaxEnabled", Boolean.TYPE);
	}

	public static WimaxManagerHtc create(Context context) {
		WimaxManagerHtc manager = null;
		try {
			// Any Throwable here is logged and yields null, which WimaxManager caches as no WiMAX.
			Object systemService = context.getSystemService("wimax");
			if (systemService == null) {
				if (Environment2.debugLogging) {
					ProfileStorage.logDebug("Cannot get HTC WiMax service");
				}
			} else {
				manager = new WimaxManagerHtc(systemService);
			}
		} catch (Throwable t) {
			if (Environment2.debugLogging) {
				ProfileStorage.logException("Cannot create WiMaxManagerHTC", t);
			}
		}
		return manager;
	}

	@Override
	public final WimaxState getState() {
		int status;
		try {
			status = (Integer) getStateMethod.invoke(service);
		} catch (Exception e) {
			if (Environment2.debugLogging) {
				ProfileStorage.logException("Could not get wimax state", e);
			}
			return WimaxState.UNKNOWN;
		}
		// Maps 0 to TURNING_OFF, 1 to OFF, 2 to TURNING_ON and 3 to ON; any other value, or a
		// failed call, gives UNKNOWN.
		return (status == 1) ? WimaxState.OFF
				: ((status == 3) ? WimaxState.ON
						: ((status == 2) ? WimaxState.TURNING_ON
								: ((status == 0) ? WimaxState.TURNING_OFF : WimaxState.UNKNOWN)));
	}

	@Override
	public final boolean setEnabled(boolean enabled) {
		try {
			setEnabledMethod.invoke(service, enabled);
		} catch (Exception e) {
			if (Environment2.debugLogging) {
				ProfileStorage.logException("Could not toggle wimax state", e);
			}
			// False only when the reflective call throws; true does not mean the radio has changed
			// state yet.
			return false;
		}
		return true;
	}
}
