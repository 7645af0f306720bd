package com.torrovo.profiles.manager;

import android.view.View;

/**
 * Opens the repeat-days dialog (id 1) of the time condition editor.
 */
final class TimeConditionShowDialogListener implements View.OnClickListener {
    private TimeConditionActivity activity;

    TimeConditionShowDialogListener(TimeConditionActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        activity.showDialog(1);
    }
}
