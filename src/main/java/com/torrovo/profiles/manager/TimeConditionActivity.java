/*
 * Edits a TimeCondition's start time, end time and repeat days. onRuleReady puts the condition's
 * times into new TimeOfDay objects and its days into repeatDays, then sets up both pickers and the
 * repeat button. Picker changes update the local times through onTimeChanged, and the repeat
 * dialog edits dialogDays. onConfirm copies times and days back, and saved state carries the days
 * and both times so a recreated activity reapplies them to the button and pickers.
 */
package com.torrovo.profiles.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.TimeCondition;
import com.torrovo.profiles.manager.rulesengine.TimeOfDay;

public class TimeConditionActivity extends BaseConditionActivity implements TimePicker.OnTimeChangedListener {

    private TimePicker fromPicker;
    private TimePicker tillPicker;
    Button repeatButton;      
    private TimeOfDay tillTime;
    private TimeOfDay fromTime;
    /**
     * Sized 8, while onPrepareDialog sets checks for only the first seven entries.
     */
    boolean[] repeatDays = new boolean[8];
    /** The repeat dialog's own checks; OK copies them to repeatDays. */
    final boolean[] dialogDays = new boolean[8];
    TimeCondition condition;
    
    private TimePicker setupTimePicker(int id, TimeOfDay time) {
        TimePicker timePicker = (TimePicker) findViewById(id);
        timePicker.setCurrentHour(time.getHour());
        timePicker.setCurrentMinute(time.getMinute());
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        return timePicker;
    }

    @Override
    protected final void onRuleReady(Bundle state) {
        this.condition = (TimeCondition) ruleItem;
        // The edits live in these new TimeOfDay objects, and onConfirm copies them into the
        // condition's own times with copyFrom.
        this.fromTime = new TimeOfDay(condition.getStartTime());
        this.tillTime = new TimeOfDay(condition.getEndTime());
        condition.copyDaysTo(repeatDays);
        fromPicker = setupTimePicker(R.id.fromTimePicker, fromTime);
        tillPicker = setupTimePicker(R.id.tillTimePicker, tillTime);
        fromPicker.setOnTimeChangedListener(this);
        tillPicker.setOnTimeChangedListener(this);
        repeatButton = (Button) findViewById(R.id.repeat);            
        repeatButton.setText(TimeCondition.describeDays(repeatDays));
        repeatButton.setOnClickListener(new TimeConditionShowDialogListener(this));
    }
    
    @Override
    protected final int getLayoutResId() {
        return R.layout.time_condition;
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 1:
            // Only id 1 builds a dialog, and any other id returns null. The checked items are
            // dialogDays, set from repeatDays at every show.
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_popup_reminder).setTitle("Effective every...")
                    .setMultiChoiceItems(R.array.repeat_on_weekdays,
                            dialogDays,
                            new TimeConditionDayChoiceListener(this))
                    .setPositiveButton(R.string.alert_dialog_ok, new TimeConditionTextUpdateListener(this))
                    .setNegativeButton(R.string.alert_dialog_cancel, new TimeConditionRepeatCancelListener(this))

                    .create();
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // dialogDays is refreshed from repeatDays each time the dialog is shown, so checks left
        // from a cancelled dialog are dropped. The list checks are then reset because the managed
        // dialog is built once and reused.
        System.arraycopy(repeatDays, 0, dialogDays, 0, dialogDays.length);
        for (int i = 0; i < 7; i++)
            ((AlertDialog) dialog).getListView().setItemChecked(i, dialogDays[i]);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces repeatDays with the saved array and relabels the button from it.
        repeatDays = savedInstanceState.getBooleanArray("repeat");
        repeatButton.setText(TimeCondition.describeDays(repeatDays));
        fromPicker.setCurrentMinute(savedInstanceState.getInt("from_m"));
        fromPicker.setCurrentHour(savedInstanceState.getInt("from_h"));
        tillPicker.setCurrentMinute(savedInstanceState.getInt("till_m"));
        tillPicker.setCurrentHour(savedInstanceState.getInt("till_h"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("repeat", repeatDays);
        // Times are saved from fromTime and tillTime, which onTimeChanged keeps in step with the
        // pickers.
        outState.putInt("from_h", fromTime.getHour());
        outState.putInt("from_m", fromTime.getMinute());
        outState.putInt("till_h", tillTime.getHour());
        outState.putInt("till_m", tillTime.getMinute());
    }

    @Override
    public final void onConfirm() {
        // Writes into the condition's existing time objects rather than replacing them.
        condition.getStartTime().copyFrom(fromTime);
        condition.getEndTime().copyFrom(tillTime);
        condition.setDays(repeatDays);
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hours, int minutes) {
        // Both pickers share this listener, so the view id picks the time to change: moving the
        // till picker to 7:30 sets tillTime to hour 7, minute 30.
        switch (timePicker.getId()) {
        case R.id.fromTimePicker:
            this.fromTime.setTime(hours, minutes);
            break;

        case R.id.tillTimePicker:
            this.tillTime.setTime(hours, minutes);
            break;
        }
    }

}
