/*
 * Names a plugin by display label and component, and carries the last status the plugin reported.
 */
package com.torrovo.profiles.plugin;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class PluginInfo {
   /**
    * Transient and -1 until a status reply sets it; a reply without a status also leaves -1.
    */
   public transient int status = -1;
   public String label;
   public ComponentName component;

   /**
    * Reads activityInfo, which the package manager fills for both activity matches and broadcast
    * receiver matches.
    */
   public PluginInfo(ResolveInfo resolvedInfo, PackageManager pm) {
      this.label = resolvedInfo.activityInfo.loadLabel(pm).toString();
      this.component = new ComponentName(resolvedInfo.activityInfo.packageName, resolvedInfo.activityInfo.name);
   }

   public PluginInfo(String label, String packageName, String className) {
      this.label = label;
      this.component = new ComponentName(packageName, className);
   }

   @Override
   public final String toString() {
      return label;
   }
}
