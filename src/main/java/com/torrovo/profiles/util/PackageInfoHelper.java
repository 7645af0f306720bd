/*
 * Looks up an installed package's version through the PackageManager, and returns a fixed fallback
 * instead of throwing when the package is missing.
 */
package com.torrovo.profiles.util;

import android.content.pm.PackageManager;

/**
 * Reads the version of an installed package.
 */
public final class PackageInfoHelper {

    private PackageInfoHelper() {
    }

    /** The package's version name, "unknown" when it is not installed. */
    public static String getVersionName(PackageManager pm, String packageName) {
        try {
            // Flags 0 asks for no optional PackageInfo parts, because only the version fields are
            // read.
            return pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /** The package's version code, -1 when it is not installed. */
    public static int getVersionCode(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
