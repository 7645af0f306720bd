/*
 * A dialog preference that edits a brightness profile value. Its seek bar covers levels 3 to 255
 * and previews each move on the current activity window. When the platform reports automatic
 * brightness as available, an added checkbox switches the system brightness mode live. On a
 * positive close, the level and mode go into the BrightnessProfileSetting holder and are
 * persisted. They are then applied through that holder if the setting is active; otherwise the
 * brightness and mode read when the dialog opened are put back. A negative close also puts those
 * opening values back.
 */
package com.android.settings;

import android.app.Activity;
import android.content.Context;
import android.preference2.BasePreference;
import android.preference2.SeekBarPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torrovo.profiles.R;

import java.lang.reflect.Field;

public class BrightnessPreference extends SeekBarPreference implements CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private CheckBox autoBrightnessBox;
    private boolean autoAvailable;
    /**
     * The system brightness read at bind time, used to undo the live preview.
     */
    private int savedBrightness;
    /**
     * The system mode read at bind time, read only when automatic brightness is available.
     * Otherwise it stays 0, meaning manual.
     */
    private int brightnessMode;
    /**
     * The mode taken from the checkbox at the last close. It stays manual (0) when no checkbox
     * exists.
     */
    private int autoMode = 0;

    public BrightnessPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        autoAvailable = isAutoBrightnessAvailable(context);
    }

    /**
     * Writes both values into the holder created by createValueHolder, marks the setting active
     * and persists it.
     */
    private void storeValues(int brightness, int useBrightnessMode) {
        ((BrightnessProfileSetting) valueHolder).brightness = brightness;
        ((BrightnessProfileSetting) valueHolder).brightnessMode = useBrightnessMode;
        setActive(true);
        persistSetting();
    }

    /**
     * Does nothing unless the context is an Activity, because the change is posted to that
     * activity's UI thread.
     */
    public static void setWindowBrightness(Context context, Window window, int brightness) {
        if (window == null || !(context instanceof Activity)) {
            return;
        }

        ((Activity) context).runOnUiThread(new WindowBrightnessSetter(window,
                brightness));
    }

    /**
     * Reads the platform's internal resource flag by reflection. Any failure, such as a missing
     * class or field, counts as unavailable.
     */
    private static boolean isAutoBrightnessAvailable(Context context) {
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$bool");
            Field field = clazz.getDeclaredField("config_automatic_brightness_available");
            return context.getResources().getBoolean(field.getInt(clazz));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This changes the system setting as well as the seek bar's visibility.
     */
    private void setBrightnessMode(int mode) {
        // Automatic mode hides the manual level.
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            seekBar.setVisibility(View.GONE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
        }
        Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                mode);
    }

    private Window getActivityWindow() {
        return getPreferenceManager().getActivity().getWindow();
    }

    @Override
    protected final void onBindDialogView(View layout) {
        super.onBindDialogView(layout);

        int min, max;

        seekBar = (SeekBar) layout.findViewById(R.id.seekbar);

        // The seek bar runs from 0 to 252 and is offset by min. Progress p means brightness p + 3,
        // so stored brightness 3 shows as progress 0 and 255 shows as 252.
        max = 252;
        min = 3;

        seekBar.setMax(max);
        int defaultValue = 255;
        // Defaults to full brightness, 255, if the system has no value.
        savedBrightness = Settings.System.getInt(getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, defaultValue);
        seekBar.setProgress(((BrightnessProfileSetting) valueHolder).brightness - min);
        seekBar.setOnSeekBarChangeListener(this);
        if (autoAvailable) {
            autoBrightnessBox = new CheckBox(getContext());
            // The checkbox is built in code and appended, so the dialog layout's root must be a
            // LinearLayout.
            LinearLayout globalLayout = (LinearLayout) layout;

            autoBrightnessBox.setText("Automatic brightness");
            autoBrightnessBox.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            autoBrightnessBox.setLayoutParams(lp);
            globalLayout.addView(autoBrightnessBox);
            autoBrightnessBox.setOnCheckedChangeListener(this);
            try {
                brightnessMode = Settings.System.getInt(getContext().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // A missing mode setting is treated as manual.
                brightnessMode = 0;
            }
            // The box shows the profile's stored mode, not the system mode. The listener is
            // already attached, so checking the box here runs onCheckedChanged, which hides the
            // seek bar and writes automatic mode to the system at once.
            autoBrightnessBox.setChecked(((BrightnessProfileSetting) valueHolder).brightnessMode != 0);
        }
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Uses the same +3 offset as onBindDialogView.
        int brightness = seekBar.getProgress() + 3;
        int mode;

        if (autoBrightnessBox != null) {
            mode = autoBrightnessBox.isChecked() ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            autoMode = mode;
        }

        if (positiveResult) {

            storeValues(brightness, autoMode);
            if (isSettingActive()) {
                ((BrightnessProfileSetting) valueHolder).applyIfActive();
            } else {
                setWindowBrightness(getContext(), getActivityWindow(),
                        savedBrightness);
                setBrightnessMode(brightnessMode);
            }
        } else {
            // On cancel, the mode is restored only where the checkbox could have changed it. The
            // window brightness is reset unless the opening mode was automatic.
            if (autoAvailable)
                setBrightnessMode(brightnessMode);
            if (!autoAvailable || brightnessMode == 0)
                setWindowBrightness(getContext(), getActivityWindow(),
                        savedBrightness);
        }
    }

    @Override
    protected final BasePreference createValueHolder() {
        return new BrightnessProfileSetting(getContext());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Each move previews the level on the window only. System brightness is left alone until
        // the holder is applied.
        int value = progress + 3;
        setWindowBrightness(getContext(), getActivityWindow(), value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning automatic mode off stores the current level with manual mode and persists it
        // immediately, before the dialog closes. Turning it on stores nothing here.
        setBrightnessMode(isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (!isChecked) {
            storeValues(seekBar.getProgress() + 3, 0);
        }
    }

}
