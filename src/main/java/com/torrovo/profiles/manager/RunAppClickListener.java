/*
 * On click, starts the app configured in RunAppActionActivity's action, passing the activity as
 * the context.
 */
package com.torrovo.profiles.manager;

import android.view.View;

final class RunAppClickListener implements View.OnClickListener{
    private RunAppActionActivity activity;

    RunAppClickListener(RunAppActionActivity activity){
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        activity.action.startApp(activity);
    }
}
