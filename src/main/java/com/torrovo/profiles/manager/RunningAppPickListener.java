/*
 * Opens the app picker screen for a result when clicked; request code 1 identifies this pick when
 * the result returns to the running-app condition activity.
 */
package com.torrovo.profiles.manager;

import android.content.Intent;
import android.view.View;

final class RunningAppPickListener implements View.OnClickListener {
    private RunningAppConditionActivity activity;

    RunningAppPickListener( RunningAppConditionActivity runningAppConditionActivity) {
        this.activity = runningAppConditionActivity;
    }

    @Override
    public final void onClick(View v) {
        // show app selection controller
        Intent intent = new Intent(this.activity, AppPickerActivity.class);
        this.activity.startActivityForResult(intent, 1);
    }

}
