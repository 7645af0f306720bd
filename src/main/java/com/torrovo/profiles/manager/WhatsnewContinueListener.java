/*
 * On click, leaves the what's-new screen for MainTabActivity.
 */
package com.torrovo.profiles.manager;

import android.content.Intent;
import android.view.View;

final class WhatsnewContinueListener implements View.OnClickListener{

    private WhatsnewActivity activity;
    
    WhatsnewContinueListener(WhatsnewActivity activity){
        this.activity = activity;
    }    
    
    public final void onClick(View v) {
        Intent i = new Intent(this.activity, MainTabActivity.class);
        activity.startActivity(i);
        // Finishing removes the what's-new screen from the back stack, so Back does not return to
        // it.
        activity.finish();
    }

}
