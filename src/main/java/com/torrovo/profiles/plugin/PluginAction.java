/*
 * Rule action that hands its work to an external plugin. Its PluginSettings holds the plugin
 * identity, description and state bundle. The action is built either for a chosen PluginInfo or
 * from a serialized params string, and serialize writes the settings after the base action data.
 * When the action fires, the plugin's receiver is found by package name and sent a PERFORM_ACTION
 * broadcast carrying the stored state.
 */
package com.torrovo.profiles.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrovo.profiles.manager.rulesengine.Action;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

public final class PluginAction extends Action implements Configurable {
   private PluginSettings settings;

   public PluginAction(PluginInfo plugin) {
      settings = new PluginSettings(plugin);
   }

   /**
    * Restores the settings from a string in the format PluginSettings.serialize produces.
    */
   public PluginAction(String params) {
      settings = new PluginSettings();
      settings.deserialize(params);
   }

   @Override
   public final Intent createIntent(Context context) {
      // The edit intent carries the current state bundle, so the plugin's screen can start from
      // the saved configuration.
      return PluginIntent.createEditActionIntent(settings);
   }

   @Override
   public final void setState(Bundle state) {
      settings.setState(state);
   }

   @Override
   public final void execute(Environment2 env, boolean ruleTriggered, Long ruleId) {
      if(Environment2.debugLogging) {
         ProfileStorage.logDebug("Fire plugin action:" + settings.getPackageName() +  ", state" + ruleTriggered +  ", ruleId" + ruleId);
      }
      Context ctx = env.getContext();
      ComponentName component = PluginManager.getInstance().getComponent(ctx, settings.getPackageName());
      // When no component is known for the package, intent stays null and nothing is sent.
      Intent intent = component == null ? null : new Intent("com.torrovo.profiles.plugin.PERFORM_ACTION");
      if(intent != null) {
         intent.setComponent(component);
         // The plugin receives whether the rule triggered and the saved state bundle; ruleId is
         // only logged.
         intent.putExtra("rule_triggered", ruleTriggered);
         intent.putExtra("state", settings.state);
         ctx.sendBroadcast(intent);
      }
   }

   @Override
   public final void serialize(StringBuilder buf) {
      super.serialize(buf);
      buf.append(settings.serialize());
   }

   @Override
   public final void setDescription(String value) {
      settings.setDescription(value);
   }

   @Override
   public final String getSummary() {
      return settings.description;
   }

   @Override
   public final String getDetails() {
      return settings.getLabel();
   }

   /**
    * The plugin label doubles as the identifier, so two actions for the same plugin share it.
    */
   @Override
   public final String getIdentifier() {
      return settings.getLabel();
   }

   @Override
   protected final String getTypeName() {
      return "pluginA";
   }

   @Override
   public final int getSortOrder() {
      return 4;
   }

   @Override
   public final String toString() {
      return settings.description;
   }
}
