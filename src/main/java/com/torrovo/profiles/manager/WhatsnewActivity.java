/*
 * Shows the what's-new layout and hands clicks on its OK button to WhatsnewContinueListener, which
 * receives this activity.
 */
package com.torrovo.profiles.manager;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.torrovo.profiles.R;

public class WhatsnewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whatsnew_activity);
        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new WhatsnewContinueListener(this));
    }

}
