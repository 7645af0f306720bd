package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/**
 * A plugin asks for its conditions to be checked: hands its extras ("plugin_package", "state") to
 * the service handler as message 2, with the wake lock hold that message releases.
 */
final class PluginTriggerReceiver extends BroadcastReceiver {

	private AutoProfileService service;

	PluginTriggerReceiver(AutoProfileService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getStringExtra("plugin_package") == null) return;
		service.wakeLock.acquire();
		Message msg = service.ruleCheckHandler.obtainMessage(2);
		msg.setData(intent.getExtras());
		service.ruleCheckHandler.sendMessage(msg);
	}
}
