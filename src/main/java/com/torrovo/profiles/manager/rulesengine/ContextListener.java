package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;

/**
 * Hears that stored rules, locations, calendar events or contact groups changed.
 */
public interface ContextListener {
	public void onContextChanged(Context context);
}
