/*
 * Accepts every file whose name starts with "settings", whatever its directory or type.
 */
package com.torrovo.profiles.profile;

import java.io.File;
import java.io.FilenameFilter;

final class SettingsFileFilter implements FilenameFilter {

	@Override
	public final boolean accept(File dir, String filename) {
		return filename.startsWith("settings");
	}
}
