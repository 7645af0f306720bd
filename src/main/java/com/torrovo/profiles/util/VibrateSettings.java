/*
 * Maps the ringer's vibrate setting, together with the vibrate_in_silent system value, onto one of
 * four mode strings.
 */
package com.torrovo.profiles.util;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

/**
 * Reads the device's vibrate mode in the values of R.array.vibrate_os22_values.
 */
public final class VibrateSettings {

    private VibrateSettings() {
    }

    /** "never", "silent", "always" or "notsilent": the mode that VibrateModePreferenceOs22's apply() sets. */
    public static String getVibrateMode(Context context, AudioManager audioManager) {
        switch (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)) {
            case AudioManager.VIBRATE_SETTING_OFF:
                return "never";
            case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
                return "silent";
            default:
                // Any other ringer setting, such as VIBRATE_SETTING_ON, splits on
                // vibrate_in_silent. A missing value counts as 1, so the result is "always" unless
                // the value is set to something else.
                return Settings.System.getInt(context.getContentResolver(), "vibrate_in_silent", 1) == 1 ? "always" : "notsilent";
        }
    }
}
