/*
 * Handles message code 0 by reading the "brightness" int from the message's bundle, applying it to
 * the activity's window through BrightnessPreference, and then finishing the activity. Messages
 * with any other code are ignored.
 */
package com.torrovo.profiles.profile;

import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.android.settings.BrightnessPreference;

final class ActivateProfileHandler extends Handler {
    private ActivateProfileActivity activity;

    ActivateProfileHandler(ActivateProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                Window w = activity.getWindow();
                int value = msg.getData().getInt("brightness");
                BrightnessPreference.setWindowBrightness(activity, w, value);
                activity.finish();
                break;
        }
    }
}
