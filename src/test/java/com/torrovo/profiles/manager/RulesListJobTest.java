/*
 * Drives the rules tab end to end under Robolectric. Two rules are created through the options
 * menu and the editor; one is renamed and toggled through its long-press menu, and the other is
 * deleted. Each step is checked against RulesManager's in-memory rules and the "rule_" plus id
 * preference strings. Starting AutoProfileService then rebuilds the rules from those strings, so
 * the final checks compare fresh Rule objects with the edited ones and look for them in the tab's
 * list.
 */
package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules tab (tab2 of MainTabActivity): a new rule, then rename, disable and delete through the long-press
 * menu; what is left comes back when the service reloads the rules from profiles_settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesListJobTest {
    /**
     * The tab activity under test, set at the start of the test so longPressAndPick can reach its
     * list view and its string resources.
     */
    private ListRulesActivity rules;

    /** Long-presses the rule's row and picks the context-menu entry with the given title. */
    private void longPressAndPick(Rule rule, int title) {
        // The row is found by comparing adapter item ids with the rule id; the last match wins,
        // and -1 is left when no row matches.
        ListView list = rules.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        int position = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == rule.getId()) position = i;
        // Selecting scrolls the row into view, and idling lets layout create its view; ListView
        // children cover only visible rows, hence the offset by getFirstVisiblePosition.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        // The long-press menu shows as an AlertDialog list, and every item whose text equals the
        // given string resource is clicked.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (rules.getString(title).equals(menu.getListView().getItemAtPosition(i).toString()))
                shadowOf(menu).clickOnItem(i);
        // Idling runs the handlers the click posted, so the caller's assertions see their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newRuleIsRenamedDisabledOrDeletedAndSurvivesAServiceReload() {
        // The main screen starts the app; Robolectric does not start a TabActivity's tab content
        // (LocalActivityManager), so its tab2 screen is built beside it.
        Robolectric.buildActivity(MainTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("goto_tab", "tab2")).setup();
        // Built apart from MainTabActivity so that its controller can pause and resume it around
        // the editor, as a tab would be.
        ActivityController<ListRulesActivity> tab = Robolectric.buildActivity(ListRulesActivity.class).setup();
        rules = tab.get();
        RulesManager manager = RulesManager.getInstance();
        // Rules are stored as strings under "rule_" plus the rule id in these preferences; the
        // assertions below read them directly.
        SharedPreferences prefs = RulesManager.getPreferences(rules);

        // "New rule" opens the editor without "rule_uid"; the editor creates the rule, and the list shows it.
        Rule[] created = new Rule[2];
        for (int n = 0; n < 2; n++) {
            // Item id 1 is the options entry that starts the editor; the call returns true when it
            // is handled.
            assertTrue(rules.onOptionsItemSelected(new RoboMenuItem(1)));
            // The tab is paused while the editor is in front and resumed after it, so the contains
            // check runs on the list after its resume.
            tab.pause();
            Intent started = shadowOf(rules).getNextStartedActivity();
            assertEquals(EditRuleActivity.class.getName(), started.getComponent().getClassName());
            assertFalse(started.hasExtra("rule_uid"));
            // The editor is set up and paused before its rule field is read; that field holds the
            // rule it created.
            created[n] = Robolectric.buildActivity(EditRuleActivity.class, started).setup().pause().get().rule;
            tab.resume();
            assertTrue(manager.getRules().getActiveRules().contains(created[n]));
        }
        Rule kept = created[0], dropped = created[1];

        // Rename: the dialog's field, OK saves the new name.
        longPressAndPick(kept, R.string.rename_rule);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.rule_name_edit)).setText("  Night  ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Night", kept.getName());
        // The stored string carries the name as a "name Night;" segment.
        assertTrue(prefs.getString("rule_" + kept.getId(), "").contains("name Night;"));

        // Disable, then enable and disable again: each toggle is stored at once.
        longPressAndPick(kept, R.string.disable_rule);
        assertFalse(kept.isEnabled());
        longPressAndPick(kept, R.string.enable_rule);
        assertTrue(prefs.getString("rule_" + kept.getId(), "").startsWith("enabled;"));
        longPressAndPick(kept, R.string.disable_rule);
        assertTrue(prefs.getString("rule_" + kept.getId(), "").startsWith("disabled;"));

        // Delete: gone from the list and from storage.
        longPressAndPick(dropped, R.string.delete_rule);
        assertFalse(manager.getRules().getActiveRules().contains(dropped));
        assertFalse(prefs.contains("rule_" + dropped.getId()));

        // The service reloads the rules from profiles_settings when it starts.
        Robolectric.setupService(AutoProfileService.class);
        shadowOf(Looper.getMainLooper()).idle();
        Rule reloaded = manager.getRules().findRuleById(kept.getId());
        // A different object proves the rule was rebuilt from storage, so the name and state
        // checks test the stored string rather than the edited instance.
        assertNotSame(kept, reloaded);
        assertEquals("Night", reloaded.getName());
        assertFalse(reloaded.isEnabled());
        assertNull(manager.getRules().findRuleById(dropped.getId()));
        ListView list = rules.getListView();
        boolean listed = false;
        // The comparison is by identity, so the tab must list the reloaded objects, not the ones
        // edited earlier.
        for (int i = 0; i < list.getCount(); i++) listed |= list.getItemAtPosition(i) == reloaded;
        assertTrue("the rules tab shows the reloaded rule", listed);
    }
}
