/*
 * Opens ActivateProfileActivity with the select action, presses the timed button of the only row
 * and picks a duration in the dialog it opens. The rule ids are snapshotted first. Afterwards the
 * active ids must be unchanged and the inactive ids must grow by one, which is the temporary rule.
 * toggleProfile then switches the profile off through ProfileManager, and the inactive count must
 * return to its earlier value.
 */
package com.torrovo.profiles.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The widget window's timed activation, the window being the first of the app to run: the profile is
 * switched on, a notice is posted and a temporary rule (kept apart from the user's rules) is left to
 * switch it off; deactivating the profile drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivateProfileActivityTest {

    @Test
    public void timedActivationRegistersATemporaryRule() {
        Context ctx = RuntimeEnvironment.getApplication();
        ProfileManager manager = ProfileManager.getInstance(ctx);
        manager.reload(ctx, false);
        Profile work = new Profile();
        work.title = "Work";
        manager.saveProfile(ctx, work);
        RulesManager rules = RulesManager.getInstance();
        // Copied into a list so it can be compared with a list of the ids after the click.
        Collection<?> userRules = new ArrayList<Object>(rules.getRules().getActiveRuleIds());
        int temporary = rules.getRules().getInactiveRuleIds().size();

        ActivateProfileActivity activity = Robolectric.buildActivity(ActivateProfileActivity.class,
                new Intent("com.torrovo.profiles.profile.SELECT")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The list is expected to hold only the Work row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.timed).performClick();
        AlertDialog durations = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(durations).clickOnItem(1); // 30 minutes

        assertTrue(work.active);
        assertTrue(activity.isFinishing());
        // frequency is 1 after this single activation.
        assertEquals(1, work.frequency);
        assertEquals(userRules, new ArrayList<Object>(rules.getRules().getActiveRuleIds()));
        assertEquals(temporary + 1, rules.getRules().getInactiveRuleIds().size());
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = String.valueOf(shadowOf(notifications).getNotification(R.string.iconized).tickerText);
        // The ticker ends with the end time as two-digit hours and minutes. That time depends on
        // the clock, so only the pattern is checked.
        assertTrue(text, text.matches("Activating 'Work' till \\d\\d:\\d\\d"));

        manager.toggleProfile(ctx, null, work);
        assertFalse(work.active);
        assertEquals(temporary, rules.getRules().getInactiveRuleIds().size());
    }
}
