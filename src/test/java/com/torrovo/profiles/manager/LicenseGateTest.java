/*
 * Checks two sides of LicenseGate: repeated CHECK_LICENSE starts of AutoProfileService eventually
 * put the app into the limited state, and a limited app's main tab screen opens with the licence
 * dialog, whose negative button finishes that screen. The licence mode and
 * Environment2.maxHistorySize are static, so both are set to fixed values around every test and
 * nothing one test changes reaches the next.
 */
package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence check stays in force: the stand-in server refuses, and LicenseCheckCallback counts the refusals. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {

    /**
     * Runs before and after each test, so the static mode and history size are the same whatever
     * order JUnit runs the tests in.
     */
    @Before
    @After
    public void fullUseAndFreshCount() {
        LicenseGate.setLicenseMode(1);
        Environment2.maxHistorySize = 12;
    }

    @Test
    public void thirteenthRefusedCheckTurnsAppLimited() {
        AutoProfileService service = Robolectric.setupService(AutoProfileService.class);
        // Idling runs whatever the service posted while it was created, so the loop starts from a
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();
        // Twelve starts, with start ids 1 to 12. The app must still be unlimited before each one,
        // and it must be limited only after the last.
        for (int refused = 1; refused < 13; refused++) {
            assertFalse("limited after " + refused + " refusals", LicenseGate.isLimited());
            service.onStart(new Intent(LicenseGate.CHECK_LICENSE), refused);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(LicenseGate.isLimited());
    }

    @Test
    public void limitedAppShowsLicenceDialogWhoseQuitClosesTheMainScreen() {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        assertNull("no dialog while full use is allowed", ShadowAlertDialog.getLatestAlertDialog());

        // Under mode 1 the screen above showed no dialog. Under mode 2 the next main screen must
        // show it.
        LicenseGate.setLicenseMode(2);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dont_allow_full_use), shadowOf(dialog).getMessage().toString());
        // The negative button is the quit choice. Idling lets the work posted by its click finish
        // the activity before isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
