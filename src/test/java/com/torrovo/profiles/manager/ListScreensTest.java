/*
 * Opens each manager list and rule-item editor through Robolectric and checks the extras that the
 * screen starts with or returns, which is what its callers depend on. A single RulesManager and
 * one rule created near the top carry through the whole test. That rule is opened from the rules
 * tab, then it gets a location condition, a notify action and an activate-profile action, whose
 * editors are all opened by rule_uid and item_uid. The Wi-Fi location "Home" saved for the
 * locations tab is also the name the location-condition editor must list and store.
 */
package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.ActivateProfileAction;
import com.torrovo.profiles.manager.rulesengine.LocationCondition;
import com.torrovo.profiles.manager.rulesengine.NotifyRuleAction;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.WifiLocation;
import com.torrovo.profiles.profile.ProfilesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The rules, locations and plugins lists, the two pickers and the location and notify editors open
 * with the extras their callers pass, and hand back what their callers read.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Linear search for the row whose adapter item id equals the given id. Returns -1 when no row
     * matches.
     */
    private static int positionOf(ListAdapter adapter, long id) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemId(i) == id) return i;
        return -1;
    }

    /**
     * All three rule-item editors below are opened with the same two extras: the owning rule's id
     * under rule_uid and the condition or action id under item_uid. The editor gets nothing else,
     * so the item must already be added to the rule before the editor is built.
     */
    private static Intent editorIntent(Class editor, Rule rule, long itemId) {
        return new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra("rule_uid", rule.getId()).putExtra("item_uid", itemId);
    }

    @Test
    public void eachScreenOpensWithWhatItsCallersPass() {
        // Called first, before RulesManager.getInstance and before any screen is built.
        AppInitializer.init(RuntimeEnvironment.getApplication());
        RulesManager manager = RulesManager.getInstance();
        // AsyncTask work then runs inline on the calling thread, so lists that load in the
        // background are filled when setup returns or once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());

        // Rules tab: a tap opens the rule in the editor by "rule_uid".
        Rule rule = manager.createRule();
        ListRulesActivity rules = Robolectric.buildActivity(ListRulesActivity.class).setup().get();
        ListView list = rules.getListView();
        // The position and the id both point at the created rule. Whichever one the click listener
        // uses, the rule_uid it sends can be compared with rule.getId().
        list.performItemClick(null, positionOf(list.getAdapter(), rule.getId()), rule.getId());
        Intent started = shadowOf(rules).getNextStartedActivity();
        assertEquals(EditRuleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(rule.getId(), started.getLongExtra("rule_uid", 0));

        // Locations tab: a Wi-Fi location opens in the Wi-Fi editor by its name.
        manager.saveLocation(RuntimeEnvironment.getApplication(), new WifiLocation("Home", "homeap"));
        ListLocationsActivity locations = Robolectric.buildActivity(ListLocationsActivity.class).setup().get();
        list = locations.getListView();
        // Stays -1 if no Wi-Fi row has the value "Home". If several match, the last one wins.
        int home = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof WifiLocation
                    && "Home".equals(((WifiLocation) list.getItemAtPosition(i)).getValue())) home = i;
        // The id passed equals the position here, so the click stands for the same row either way.
        list.performItemClick(null, home, home);
        started = shadowOf(locations).getNextStartedActivity();
        assertEquals(WifiLocationsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Home", started.getStringExtra("location"));

        // Plugins tab: none is installed here.
        assertEquals(0, Robolectric.buildActivity(ListPluginsActivity.class).setup().get().getListView().getCount());

        // App picker: a tap returns the package and label the running-app editor reads.
        AppPickerActivity apps = Robolectric.buildActivity(AppPickerActivity.class).setup().get();
        // Idling lets the picker's posted loading work reach the list before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        list = apps.getListView();
        // The app's own package is installed under Robolectric, so the test searches for its row
        // by package name and expects the app's own label back.
        int self = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (apps.getPackageName().equals(((PackageInfo) list.getItemAtPosition(i)).packageName))
                self = i;
        list.performItemClick(null, self, self);
        // A tap sets RESULT_OK and puts the package under package_name and the label under
        // app_name, the two extras the running-app editor reads.
        assertEquals(Activity.RESULT_OK, shadowOf(apps).getResultCode());
        assertEquals(apps.getPackageName(), shadowOf(apps).getResultIntent().getStringExtra("package_name"));
        assertEquals(apps.getString(R.string.app_name), shadowOf(apps).getResultIntent().getStringExtra("app_name"));

        // Activity picker: a tap on an activity returns its MAIN intent and the app label.
        ActivityPickerActivity picker = Robolectric.buildActivity(ActivityPickerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int group = -1;
        // The expandable list has one group per package, found the same way as the row above.
        // Child 0 is the first activity of that package.
        for (int i = 0; i < picker.getExpandableListAdapter().getGroupCount(); i++)
            if (picker.getPackageName().equals(((PackageInfo) picker.getExpandableListAdapter().getGroup(i)).packageName))
                group = i;
        // Arguments: no parent or view, the group found above, child 0 and id 0. It returns true
        // when the click is handled.
        assertTrue(picker.onChildClick(null, null, group, 0, 0));
        // The result is a shortcut-style intent: the launch intent sits under
        // EXTRA_SHORTCUT_INTENT and the label under EXTRA_SHORTCUT_NAME.
        Intent shortcut = shadowOf(picker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(picker.getPackageName(), shortcut.getComponent().getPackageName());
        assertEquals(picker.getString(R.string.app_name), shadowOf(picker).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // Location condition: the saved location is offered; OK stores the picked one.
        LocationCondition where = new LocationCondition();
        // The condition joins the rule before its editor opens, because the editor only receives
        // the two ids.
        rule.addCondition(where);
        LocationConditionActivity whereEditor =
                Robolectric.buildActivity(LocationConditionActivity.class, editorIntent(LocationConditionActivity.class, rule, where.getId())).setup().get();
        list = (ListView) whereEditor.findViewById(R.id.list);
        // The rows of this list are plain location names. Clicking the one equal to "Home" selects
        // it before OK is pressed.
        for (int i = 0; i < list.getCount(); i++)
            if ("Home".equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        whereEditor.findViewById(R.id.ok).performClick();
        assertEquals("Home", where.getLocationName());

        // Notify action: its fields show the action, and OK writes them back.
        NotifyRuleAction notify = new NotifyRuleAction();
        notify.setTextOn("hello");
        rule.addAction(notify);
        NotifyActionActivity notifyEditor =
                Robolectric.buildActivity(NotifyActionActivity.class, editorIntent(NotifyActionActivity.class, rule, notify.getId())).setup().get();
        assertEquals("hello", ((EditText) notifyEditor.findViewById(R.id.notify_text_on)).getText().toString());
        // The SMS receiver is set through the activity's own method, not a view. After OK, the
        // action reports it through getTextSource.
        notifyEditor.setSmsReceiver("555123");
        ((CheckBox) notifyEditor.findViewById(R.id.notify_led)).setChecked(true);
        // OK writes the screen's fields into the same action object that the test holds, so the
        // asserts read that object directly.
        notifyEditor.findViewById(R.id.ok).performClick();
        assertTrue(notify.isLedEnabled());
        assertEquals("555123", notify.getTextSource());
        assertTrue(notifyEditor.isFinishing());

        // Activate-profile action: its button opens the profiles screen in create mode.
        ActivateProfileAction activate = new ActivateProfileAction();
        rule.addAction(activate);
        ActivateProfileActionActivity activateEditor = Robolectric.buildActivity(ActivateProfileActionActivity.class,
                editorIntent(ActivateProfileActionActivity.class, rule, activate.getId())).setup().get();
        // The button starts ProfilesActivity with the boolean extra create set to true.
        activateEditor.findViewById(R.id.create_profile).performClick();
        started = shadowOf(activateEditor).getNextStartedActivity();
        assertEquals(ProfilesActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("create", false));
    }
}
