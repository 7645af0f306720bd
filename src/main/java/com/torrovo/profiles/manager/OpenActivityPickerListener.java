/*
 * On click, opens ActivityPickerActivity from RunAppActionActivity and waits for its result.
 */
package com.torrovo.profiles.manager;

import android.content.Intent;
import android.view.View;

final class OpenActivityPickerListener implements View.OnClickListener{
    private RunAppActionActivity activity;

    OpenActivityPickerListener(RunAppActionActivity activity){
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        Intent i = new Intent(activity, ActivityPickerActivity.class);
        // Request code 1 identifies this picker's result when it returns to RunAppActionActivity.
        activity.startActivityForResult(i, 1);
    }
}
