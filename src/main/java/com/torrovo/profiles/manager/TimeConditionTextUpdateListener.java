package com.torrovo.profiles.manager;

import android.content.DialogInterface;

import com.torrovo.profiles.manager.rulesengine.TimeCondition;

/**
 * OK of the repeat dialog: accepts the chosen days and shows them on the repeat button.
 */
final class TimeConditionTextUpdateListener implements DialogInterface.OnClickListener {
    private TimeConditionActivity activity;

    TimeConditionTextUpdateListener(TimeConditionActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        System.arraycopy(activity.dialogDays, 0, activity.repeatDays, 0, activity.repeatDays.length);
        activity.repeatButton.setText(TimeCondition.describeDays(activity.repeatDays));
    }
}
