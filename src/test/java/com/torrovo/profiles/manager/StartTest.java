/*
 * Clicks OK on WhatsnewActivity and checks that it finishes after starting MainTabActivity. The
 * main screen is then launched from the very intent the first screen sent.
 */
package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.torrovo.profiles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOkOpensMainScreen() {
        WhatsnewActivity whatsnew = Robolectric.buildActivity(WhatsnewActivity.class).setup().get();
        ((Button) whatsnew.findViewById(R.id.ok)).performClick();
        Intent next = shadowOf(whatsnew).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(whatsnew.isFinishing());
        // Runs the main screen through create, start and resume; the test fails if any of those
        // throws.
        Robolectric.buildActivity(MainTabActivity.class, next).setup();
    }
}
