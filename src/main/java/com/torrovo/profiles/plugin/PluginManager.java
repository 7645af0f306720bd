/*
 * Central point for talking to plugins. Plugin edit screens are found by activity queries, and
 * runtime plugins by receivers of QUERY_PLUGIN_STATUS, whose components are cached by package
 * name. Start, stop and perform requests are explicit broadcasts to those cached components, and
 * whether a package is still in use is checked against the rule manager. Status queries go out as
 * ordered broadcasts whose final StatusReceiver fills PluginInfo.status and, through a shared
 * counter, delivers the caller's message once.
 */
package com.torrovo.profiles.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Message;

import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RuleManager;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class PluginManager {
   private static final PluginManager INSTANCE = new PluginManager();
   /**
    * Maps package name to receiver component. Null means nothing is loaded, and getComponent then
    * scans again.
    */
   private LinkedHashMap componentsByPackage;

   private PluginManager() {
   }

   public static PluginManager getInstance() {
      return INSTANCE;
   }

   private void sendStatusQuery(Context ctx, PluginInfo plugin, Message message, AtomicInteger pending) {
      Intent i = new Intent("com.torrovo.profiles.plugin.QUERY_PLUGIN_STATUS");
      i.setComponent(plugin.component);
      // Ordered broadcast with RESULT_OK as the initial code, so the StatusReceiver runs last and
      // reads the result extras the plugin's receiver set.
      ctx.sendOrderedBroadcast(i, null, new StatusReceiver(this, pending, plugin, message), null, Activity.RESULT_OK, null, null);
   }

   public static void setPluginEnabled(Context ctx, PluginInfo plugin, boolean enabled) {
      Intent i = new Intent(enabled ? "com.torrovo.profiles.plugin.START_PLUGIN" : "com.torrovo.profiles.plugin.STOP_PLUGIN");
      i.setComponent(plugin.component);
      ctx.sendBroadcast(i);
   }

   private synchronized void cachePlugins(final PluginInfo[] resolved) {
      // Reset first so a null or empty scan leaves no cache, and the next getComponent scans
      // again.
      this.componentsByPackage = null;
      if(resolved != null && resolved.length > 0) {
         this.componentsByPackage = new LinkedHashMap(resolved.length);
         for(final PluginInfo plugin : resolved) {
            // A package listed twice keeps only its last component.
            componentsByPackage.put(plugin.component.getPackageName(), plugin.component);
         }
      }
   }

   private static PluginInfo[] toPlugins(PackageManager pm, List resolvedPlugins) {
      final int size = resolvedPlugins.size();
      final PluginInfo[] result = new PluginInfo[size];
      // Walks backwards but writes each entry to its own index, so the order matches the package
      // manager's list.
      for(int i = size; --i >= 0;) {
         final ResolveInfo resolvedPlugin = (ResolveInfo)resolvedPlugins.get(i);
         result[i] = new PluginInfo(resolvedPlugin, pm);
      }
      return result;
   }

   public static PluginInfo[] getConditionPlugins(Context ctx){
      final PackageManager pm = ctx.getPackageManager();
      final Intent i = new Intent("com.torrovo.profiles.plugin.EDIT_CONDITION");
      final List resolvedPlugins = pm.queryIntentActivities(i, 0);
      // Null only when the package manager returns null; no matches give an empty array.
      return resolvedPlugins == null ? null : toPlugins(pm, resolvedPlugins);
   }

   public static PluginInfo[] getActionPlugins(Context ctx){
      final PackageManager pm = ctx.getPackageManager();
      final Intent i = new Intent("com.torrovo.profiles.plugin.EDIT_ACTION");
      final List resolvedPlugins = pm.queryIntentActivities(i, 0);
      return resolvedPlugins == null ? null : toPlugins(pm, resolvedPlugins);
   }

   public final synchronized ComponentName getComponent(Context ctx, String androidPackage) {
      // Loads lazily under the instance lock, and findPlugins fills the cache itself. With no
      // plugins installed, null is returned and every call scans again.
      if(componentsByPackage == null) {
         PluginInfo[] plugins = findPlugins(ctx);
         if(plugins == null || plugins.length == 0) return null;
         cachePlugins(plugins);
      }
      return (ComponentName)componentsByPackage.get(androidPackage);
   }

   public final void syncPlugins(Context ctx, Rule rule) {
      // Rules without plugin conditions never start or stop anything.
      if(!rule.hasAnyPluginCondition()) return;
      final boolean ruleState = rule.isEnabled();
      final Collection pluginNames = rule.getPluginNames();
      final RuleManager rules = RulesManager.getInstance().getRules();
      for(String androidPkg : (Collection<String>)pluginNames) {
         // A disabled rule stops only plugins no other rule still uses
         if(ruleState || !rules.hasRuleWith(androidPkg)) {
            final ComponentName component = getComponent(ctx, androidPkg);
            if(component != null) {
               // An enabled rule starts each of its plugins; a disabled one sends stop only for
               // packages that passed the check above.
               final Intent i = new Intent(ruleState ? "com.torrovo.profiles.plugin.START_PLUGIN" : "com.torrovo.profiles.plugin.STOP_PLUGIN");
               i.setComponent(component);
               ctx.sendBroadcast(i);
            }
         }
      }
   }

   public final void queryStatus(final Context ctx, final PluginInfo plugin, final Message resultMsg) {
      // A counter of one makes the message go out after the single reply.
      sendStatusQuery(ctx, plugin, resultMsg, new AtomicInteger(1));
   }

   public final void setAllEnabled(final Context ctx, final boolean enabled) {
      final RuleManager rules = RulesManager.getInstance().getRules();
      List result = new ArrayList();
      // Only enabled active rules count. A package used by several rules appears in the list
      // several times and gets one broadcast per entry.
      for(Rule rule : (Collection<Rule>)rules.getActiveRules()) {
         if(!rule.isEnabled()) continue;
         result.addAll(rule.getPluginNames());
      }
      for(String androidPkg : (List<String>)result) {
         Intent i = new Intent(enabled ? "com.torrovo.profiles.plugin.START_PLUGIN" : "com.torrovo.profiles.plugin.STOP_PLUGIN");
         final ComponentName component = getComponent(ctx, androidPkg);
         if(component != null) {
            i.setComponent(component);
            ctx.sendBroadcast(i);
         }
      }
   }

   public final void queryStatuses(final Context ctx, final PluginInfo[] plugins, final Message resultMsg) {
      final int size = plugins.length;
      // One counter is shared by all receivers, and the message goes out when the last reply
      // brings it to zero; for example, with 3 plugins the counter goes 3, 2, 1, 0. With an empty
      // array no query is sent and the message never goes out.
      final AtomicInteger pending = new AtomicInteger(size);
      for(int i = 0; i < size; i++) {
         sendStatusQuery(ctx, plugins[i], resultMsg, pending);
      }
   }

   public final PluginInfo[] findPlugins(Context ctx) {
      final PackageManager pm = ctx.getPackageManager();
      final List resolvedPlugins = pm.queryBroadcastReceivers(new Intent("com.torrovo.profiles.plugin.QUERY_PLUGIN_STATUS"), 0);
      final PluginInfo[] result = resolvedPlugins == null ? null : toPlugins(pm, resolvedPlugins);
      // Every scan replaces the cache, so findPlugins also refreshes what getComponent returns.
      cachePlugins(result);
      return result;
   }

   public final void stopPlugin(Context ctx, String androidPackage) {
      final ComponentName component = getComponent(ctx, androidPackage);
      // Stopped only when no rule still refers to the package.
      if(component != null && !RulesManager.getInstance().getRules().hasRuleWith(androidPackage)) {
         final Intent i = new Intent("com.torrovo.profiles.plugin.STOP_PLUGIN");
         i.setComponent(component);
         ctx.sendBroadcast(i);
      }
   }

   public final void startPlugin(Context ctx, String androidPackage) {
      final ComponentName component = getComponent(ctx, androidPackage);
      // Started only when some rule refers to the package.
      if(component != null && RulesManager.getInstance().getRules().hasRuleWith(androidPackage)) {
         final Intent i = new Intent("com.torrovo.profiles.plugin.START_PLUGIN");
         i.setComponent(component);
         ctx.sendBroadcast(i);
      }
   }
}
