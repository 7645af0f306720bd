/*
 * Final receiver of one plugin's ordered status query. It records the status the plugin reported
 * and counts down a counter shared by all queries of one request. It sends the caller's message
 * when that counter reaches zero.
 */
package com.torrovo.profiles.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

final class StatusReceiver extends BroadcastReceiver {
   private PluginManager manager;
   private final AtomicInteger pending;
   private final PluginInfo plugin;
   private final Message message;

   StatusReceiver(PluginManager mgr, AtomicInteger pending, PluginInfo plugin, Message message) {
      this.manager = mgr;
      this.pending = pending;
      this.plugin = plugin;
      this.message = message;
   }

   @Override
   public final void onReceive(final Context context, final Intent intent) {
      int remaining = pending.decrementAndGet();
      // Passing false creates no empty bundle, so a plugin that set no extras yields null and a
      // status of -1.
      Bundle data = super.getResultExtras(false);
      plugin.status = data == null ? -1 : data.getInt("plugin_status", -1);
      // The message is sent once all queried plugins have answered
      if(remaining == 0) message.sendToTarget();
   }
}
