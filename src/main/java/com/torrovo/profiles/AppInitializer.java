/*
 * Static holder for the application context, giving code without a Context access to string
 * resources and locale-formatted counts; init must run before getString.
 */
package com.torrovo.profiles;

import android.content.Context;

import java.text.NumberFormat;

/**
 * Holds the application context so that rules, conditions and actions can look up their texts.
 */
public final class AppInitializer {

    /** The label of a run-app action whose application was not chosen yet. */
    public static final String DEFAULT_LABEL = "<select application>";

    /** The label prefix of a run-app action whose application could not be started. */
    public static final String ERROR_PREFIX = "<error>";

    private static Context context;

    private AppInitializer() {
    }

    public static void init(Context c) {
        // The application context outlives any activity, so storing it statically keeps no
        // activity alive.
        context = c.getApplicationContext();
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static String formatCount(int n) {
        // Uses the default locale's grouping, for example 12345 as "12,345" in English.
        return NumberFormat.getIntegerInstance().format(n);
    }
}
