package com.torrovo.profiles.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A plugin package was installed, changed or replaced: the plugin list is read again and the
 * plugin is started if a rule uses it.
 */
final class PackageReceiver extends BroadcastReceiver {

	private AutoProfileService service;

	PackageReceiver(AutoProfileService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String pkg = intent.getData().getSchemeSpecificPart();
		service.pluginRegistry.findPlugins(context);
		service.pluginRegistry.startPlugin(context, pkg);
	}
}
