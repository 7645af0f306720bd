/*
 * Lets a profile store a ringer vibrate mode as one of several string values and apply it to the
 * audio service and the system vibrate-in-silent setting. The list preference shows the chosen
 * entry as its summary and delegates storage to ValueHolder. ValueHolder reads the live mode
 * through VibrateSettings and restores a saved value. When none is saved, it falls back to the
 * older boolean vibrate preference. Its apply step maps the value to the ringer mode and vibrate
 * settings.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BasePreference;
import android.preference2.ListPreference;
import android.preference2.PreferenceManager;
import android.util.AttributeSet;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.preference2.StringPreference;
import android.provider.Settings;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.util.VibrateSettings;

public class VibrateModePreferenceOs22 extends ListPreference {
    public VibrateModePreferenceOs22(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onAttachedToHierarchy(PreferenceManager manager) {
        super.onAttachedToHierarchy(manager);
        // Keeps the summary in step with the selected entry once attached and after each setValue.
        setSummary(getEntry());
    }

    @Override
    public final void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }

    @Override
    protected final BasePreference createValueHolder() {
        return new ValueHolder(getContext());
    }

public static class ValueHolder extends StringPreference {
    private AudioManager audioManager;

    public ValueHolder(Context context) {
        this(context, null);
    }

    public ValueHolder(Context context, SharedPreferences prefs) {
        super("vibrate_os22", context, prefs, R.string.call_vibrate_title);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public final StringBuffer appendSummary(StringBuffer buf) {
        if (value != null) {
            Resources resources = context.getResources();
            String[] entries = resources.getStringArray(R.array.vibrate_os22_entries);
            String[] values = resources.getStringArray(R.array.vibrate_os22_values);
            // Scans the values array backwards and appends "title:entry" for the first match; a
            // null or unknown value leaves buf untouched. entries must have at least as many items
            // as values.
            for (int i=values.length; --i>=0; ) {
                if (value.equals(values[i])) {
                    return buf.append(title).append(':').append(entries[i]);
                }
            }
        }
        return buf;
    }

    @Override
    public final void setValue(Object val) {
        // The argument is ignored; the stored value always becomes the device's current mode as
        // read by VibrateSettings.
        value = VibrateSettings.getVibrateMode(context, audioManager);
    }

    @Override
    public final boolean isAvailable() {
        // Only offered when Environment2 reports SDK version 8 or later.
        return Environment2.sdkVersion >= 8;
    }

    @Override
    public final boolean restore(String suffix) {
        boolean ret = super.restore(suffix);

        // With nothing saved under this suffix, an active value of the older boolean preference is
        // converted (checked to "always", unchecked to "never"); otherwise the live mode is used.
        // The return value still reflects only the superclass restore.
        if (value == null) {
            VibrateModePreferenceOs15.ValueHolder oldPref = new VibrateModePreferenceOs15.ValueHolder(context, preferences);
            if (oldPref.readActive(preferences)) {
                oldPref.restore(suffix);
                value = oldPref.checked ? "always" : "never";
            } else {
                value = VibrateSettings.getVibrateMode(context, audioManager);
            }
        }

        return ret;
    }

    @Override
    protected final void apply() {
        boolean vibrateInSilent;
        int vibrateSetting;

        // Maps each value to a vibrate-in-silent flag and a ringer vibrate setting; for example
        // "silent" gives flag 1 and VIBRATE_SETTING_ONLY_SILENT. value must not be null here.
        if (value.equals("notsilent")) {
            vibrateInSilent = false;
            vibrateSetting = AudioManager.VIBRATE_SETTING_ON;
        } else if (value.equals("never")) {
            vibrateInSilent = false;
            vibrateSetting = AudioManager.VIBRATE_SETTING_OFF;
        } else if (value.equals("silent")) {
            vibrateInSilent = true;
            vibrateSetting = AudioManager.VIBRATE_SETTING_ONLY_SILENT;
        } else {
            // "always" or any other value
            vibrateInSilent = true;
            vibrateSetting = AudioManager.VIBRATE_SETTING_ON;
        }

        Settings.System.putInt(context.getContentResolver(), "vibrate_in_silent", (vibrateInSilent ? 1 : 0));
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            // A muted ringer follows the vibrate-in-silent flag
            audioManager.setRingerMode(vibrateInSilent ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT);
        } else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }

        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateSetting);
    }
}
}
