/*
 * Common setter pair for a plugin's state bundle and description, shared by plugin actions,
 * conditions and their settings.
 */
package com.torrovo.profiles.plugin;

import android.os.Bundle;

public interface Configurable {
   public void setState(Bundle state);
   public void setDescription(String description);
}
