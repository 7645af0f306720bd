/*
 * Accepts names beginning with "settings"; the directory argument is ignored and no file is
 * checked.
 */
package com.torrovo.profiles.profile;

import java.io.File;
import java.io.FilenameFilter;

final class SettingsNameFilter implements FilenameFilter {
	
	SettingsNameFilter () {
	}
	
	@Override
	public final boolean accept(File dir, String name) {
		 return name.startsWith("settings");
	}
}
