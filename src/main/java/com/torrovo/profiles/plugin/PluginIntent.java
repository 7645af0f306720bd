package com.torrovo.profiles.plugin;

import android.content.Intent;

public class PluginIntent extends Intent {
   public static android.content.Intent createEditConditionIntent(PluginSettings settings) {
      return createIntent("com.torrovo.profiles.plugin.EDIT_CONDITION", settings);
   }

   private static android.content.Intent createIntent(String action, PluginSettings settings) {
      android.content.Intent result = new android.content.Intent(action);
      result.setComponent(settings.info.component);
      if(settings.state != null) result.putExtra("state", settings.state);
      return result;
   }

   public static android.content.Intent createEditActionIntent(PluginSettings settings) {
      return createIntent("com.torrovo.profiles.plugin.EDIT_ACTION", settings);
   }
}
