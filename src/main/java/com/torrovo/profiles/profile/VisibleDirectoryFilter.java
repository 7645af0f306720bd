/*
 * Accepts only entries that are directories and whose names do not start with a dot, so
 * dot-prefixed folders are hidden.
 */
package com.torrovo.profiles.profile;

import java.io.File;
import java.io.FilenameFilter;

final class VisibleDirectoryFilter implements FilenameFilter {
	
	VisibleDirectoryFilter () {
	}

    @Override
    public final boolean accept(File dir, String filename) {
		 File file = new File(dir, filename);
         return file.isDirectory() && !file.getName().startsWith(".");
   }
}
