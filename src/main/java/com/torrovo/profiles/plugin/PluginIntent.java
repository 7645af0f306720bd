/*
 * Builds explicit intents that open a plugin's edit screen for a condition or an action, addressed
 * to the component stored in the settings.
 */
package com.torrovo.profiles.plugin;

import android.content.Intent;

public class PluginIntent extends Intent {
   public static Intent createEditConditionIntent(PluginSettings settings) {
      return createIntent("com.torrovo.profiles.plugin.EDIT_CONDITION", settings);
   }

   private static Intent createIntent(String action, PluginSettings settings) {
      Intent result = new Intent(action);
      result.setComponent(settings.info.component);
      // The state extra is left out when there is no saved state, so the plugin then gets no
      // state.
      if(settings.state != null) result.putExtra("state", settings.state);
      return result;
   }

   public static Intent createEditActionIntent(PluginSettings settings) {
      return createIntent("com.torrovo.profiles.plugin.EDIT_ACTION", settings);
   }
}
