package com.torrovo.profiles.manager;

import android.content.DialogInterface;

/**
 * Records each toggled weekday in the dialog's own day array while the dialog is open.
 */
final class TimeConditionDayChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    private TimeConditionActivity activity;

    TimeConditionDayChoiceListener(TimeConditionActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        activity.dialogDays[which] = isChecked;
    }
}
