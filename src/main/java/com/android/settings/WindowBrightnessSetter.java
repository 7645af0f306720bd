/*
 * A Runnable that sets a window's own screen brightness override from a 0 to 255 level; for
 * example, 128 becomes about 0.502. BrightnessPreference posts it to the UI thread.
 */
package com.android.settings;

import android.view.Window;
import android.view.WindowManager;

final class WindowBrightnessSetter implements Runnable {
    private final Window window;
    private final int brightness;

    WindowBrightnessSetter(Window window, int brightness) {
        this.window = window;
        this.brightness = brightness;
    }

    @Override
    public final void run() {
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.screenBrightness = brightness / 255f;
        window.setAttributes(attrs);
    }
}
