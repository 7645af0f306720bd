/*
 * Rule condition backed by an external plugin. Its configuration lives in PluginSettings and is
 * stored after the operator params written by the base class. The condition's truth is not
 * computed here but read from the environment by condition id.
 */
package com.torrovo.profiles.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrovo.profiles.manager.rulesengine.OperatorCondition;
import com.torrovo.profiles.manager.rulesengine.Environment2;

public final class PluginCondition extends OperatorCondition implements Configurable {
   private PluginSettings settings;

   public PluginCondition(PluginInfo pi) {
      settings = new PluginSettings(pi);
   }

   public PluginCondition(String paramsString) {
      parseParams(paramsString);
   }


   @Override
   public final Intent createIntent(Context context) {
      return PluginIntent.createEditConditionIntent(settings);
   }

   @Override
   public final String getType() {
      return "pluginC";
   }

   /**
    * The base class consumes its own part and returns the rest, which is the serialized settings.
    * Null is returned because nothing follows the settings.
    */
   @Override
   protected final String parseParams(String paramsString) {
      paramsString = super.parseParams(paramsString);
      this.settings = new PluginSettings();
      settings.deserialize(paramsString);
      return null;
   }

   @Override
   public final void setState(Bundle state) {
      this.settings.setState(state);
   }

   @Override
   public final void appendParams(StringBuilder paramsString) {
      // Base params go first and the settings second, the same order parseParams reads them in.
      super.appendParams(paramsString);
      paramsString.append(settings.serialize());
   }

   @Override
   public final boolean evaluate(Environment2 env) {
      // The answer is whatever Environment2 holds for this condition's id; the plugin state is not
      // consulted here.
      return env.isPluginConditionMet(id);
   }

   @Override
   public final void setDescription(String desc) {
      settings.setDescription(desc);
   }

   @Override
   public final long getFlags() {
      return 131072L;
   }

   @Override
   public final String getSummary() {
      return settings.description;
   }

   @Override
   public final String getDetails() {
      return settings.getLabel();
   }

   public final Bundle getState() {
      return settings.state;
   }

   @Override
   public final int getSortOrder() {
      return 4;
   }

   public final String getPackageName() {
      return settings.getPackageName();
   }

   @Override
   public final String toString() {
      return settings.description;
   }
}
