/*
 * Builds one broadcast that names the settings widget provider explicitly and carries the button
 * number in a URI with the "custom" scheme. The class holds no state and is used only through its
 * static method.
 */
package com.torrovo.profiles.preference;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the platform's power-control widget to toggle one setting that an app cannot switch
 * itself (2 = sync, 3 = GPS, 5 = mobile data, 13 = Wi-Fi hotspot). Callers send it only when the
 * live state differs from the wanted one, since the widget toggles.
 */
final class ProfileApplier {
	private ProfileApplier() {
	}

	/**
	 * The broadcast is fire and forget, so the caller learns nothing about the result. Sending the
	 * same button twice toggles the setting back.
	 */
	static void requestSettingChange(Context context, int button) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.widget.SettingsAppWidgetProvider"));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		intent.setData(Uri.parse("custom:" + button));
		context.sendBroadcast(intent);
	}
}
