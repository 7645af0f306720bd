/*
 * A profile value holding a screen brightness level on a 0 to 255 scale and a mode, where 0 means
 * manual. It is saved as a single int under its key, negated in automatic mode, and summarised as
 * a percentage or "Auto". setValue captures it from the current system settings, and apply writes
 * it back to them. In manual mode, apply also pushes the level to a window, or starts
 * ActivateProfileActivity with the level as an extra when no window was given.
 */
package com.android.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference2.BasePreference;
import android.provider.Settings;
import android.view.Window;

import com.torrovo.profiles.R;
import com.torrovo.profiles.profile.ActivateProfileActivity;

public final class BrightnessProfileSetting extends BasePreference {
    int brightnessMode = 0;
    int brightness;

    private CharSequence title;
    /**
     * Set only by the three-argument constructor and null otherwise, which decides how apply
     * delivers a manual level.
     */
    private Window window;

    public BrightnessProfileSetting(Context context) {
        this(
                "brightness",
                context,
                context.getString(R.string.brightness));
    }

    public BrightnessProfileSetting(Context context, Window window, SharedPreferences prefs) {
        this(context);
        this.window = window;
        preferences = prefs;
    }

    private BrightnessProfileSetting(String baseKey, Context context, CharSequence title) {
        super(baseKey, context);
        this.title = title;
    }

    @Override
    public final StringBuffer appendSummary(StringBuffer out) {

        out.append(title).append(':');
        // Example: a level of 128 gives (128 / 255) * 100 = 50.19, shown as 50%.
        if (brightnessMode == 0) {
            out.append(
                    (int) ((brightness / 255f) * 100))
                    .append('%');
        } else {
            out.append("Auto");
        }
        return out;
    }

    @Override
    public final void save(SharedPreferences.Editor editor, String subKey) {
        super.save(editor, subKey);
        // The key is baseKey, or baseKey.subKey when a sub-key is given. Level 200 in automatic
        // mode is stored as -200. Level 0 in automatic mode stores 0, which restore reads back as
        // manual.
        editor.putInt(subKey != null ? baseKey + '.' + subKey : baseKey, (brightnessMode > 0) ? -brightness
                : brightness);
    }

    @Override
    public final void setValue(Object value) {
        // The argument is ignored, and both fields come from system settings with defaults of 255
        // and manual.
        brightness = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0xFF);
        brightnessMode = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    }

    @Override
    public final boolean restore(String subKey) {

        if (!super.restore(subKey)) {
            return false;
        }

        String key = (subKey != null ? baseKey + '.' + subKey : baseKey);

        // A missing key gives 255 in manual mode.
        brightness = preferences.getInt(key, 0xFF);
        // a negative stored value marks automatic brightness mode
        if (brightness < 0) {
            brightness = -brightness;
            brightnessMode = 1;
        } else {
            brightnessMode = 0;
        }

        return true;
    }

    @Override
    public final void apply() {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, brightness);
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);

        if (brightnessMode == 0) {
            if (window != null) {
                BrightnessPreference.setWindowBrightness(context, window, brightness);
            } else {
                Intent i = new Intent(context, ActivateProfileActivity.class);
                // A new-task flag is required to start an activity from a context that may not be
                // an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction("com.torrovo.profiles.profile.APPLY_BRIGHTNESS");
                i.putExtra("brightness", brightness);
                context.startActivity(i);
            }
        }
    }

}
