package com.torrovo.profiles.manager;

import android.content.DialogInterface;

/**
 * Cancel of the repeat dialog: puts the last accepted days back, undoing the dialog's toggles.
 */
final class TimeConditionRepeatCancelListener implements DialogInterface.OnClickListener {
    private TimeConditionActivity activity;

    TimeConditionRepeatCancelListener(TimeConditionActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        System.arraycopy(activity.repeatDays, 0, activity.dialogDays, 0, activity.dialogDays.length);
    }
}
