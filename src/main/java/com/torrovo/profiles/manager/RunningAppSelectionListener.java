/*
 * Enables the running-app screen's OK button once any item is selected; clearing the selection
 * leaves the button as it is, so it is never disabled here.
 */
package com.torrovo.profiles.manager;

import android.view.View;
import android.widget.AdapterView;

final class RunningAppSelectionListener implements
        AdapterView.OnItemSelectedListener {
    private RunningAppConditionActivity activity;

    RunningAppSelectionListener(RunningAppConditionActivity runningAppConditionActivity) {
        this.activity = runningAppConditionActivity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // enable ok button
        this.activity.okButton.setEnabled(true);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        
    }

}
