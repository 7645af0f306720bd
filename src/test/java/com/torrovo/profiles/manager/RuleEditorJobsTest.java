/*
 * Robolectric tests that drive EditRuleActivity over a rule created fresh for each test. Tests add
 * items to the rule first, then open() launches the editor with the rule's id. A menu item makes
 * the editor start an item editor for result. The test builds that activity from the started
 * intent, edits it, presses OK, then back() hands the rule editor a result and resumes it.
 * Assertions then read the item back by its item_uid. The fields rule, controller and editor are
 * shared by these helpers, so open() must run before row(), drag(), choose() or back().
 */
package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.*;
import com.torrovo.profiles.plugin.PluginAction;
import com.torrovo.profiles.plugin.PluginCondition;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

/**
 * The rule editor: every condition and action kind added from its menu through its own editor, the
 * operators, inversion, a delay, reordering by drag, deleting an item, and cancelling a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleEditorJobsTest {
    /**
     * Per-row step applied to the item editor; the table casts each lambda to this type so an
     * Object[] can hold it, and it may throw so pick() and preference calls fit in.
     */
    interface Edit { void on(Activity itemEditor) throws Exception; }
    /**
     * Per-row check on the item read back from the rule by its item_uid; it casts to the concrete
     * condition or action type it expects.
     */
    interface Lands { boolean in(Object item); }

    /**
     * Created in openEditor(); tests that need items add them before open() so the editor lists
     * them from the start.
     */
    private Rule rule;
    /**
     * Kept so tests can pause and resume the rule editor around each item editor, as happens when
     * one activity covers another.
     */
    private ActivityController<EditRuleActivity> controller;
    private EditRuleActivity editor;

    /**
     * Runs before every test: the app is initialised before RulesManager is used, then a new rule
     * is created for the test.
     */
    @Before
    public void openEditor() {
        AppInitializer.init(RuntimeEnvironment.getApplication());
        rule = RulesManager.getInstance().createRule();
    }

    /**
     * setup() runs create, start and resume with the rule_uid extra. idle() then flushes posted
     * work so the list rows exist before any lookup.
     */
    private void open() {
        controller = Robolectric.buildActivity(EditRuleActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditRuleActivity.class).putExtra("rule_uid", rule.getId())).setup();
        editor = controller.get();
        idle();
    }

    /**
     * Robolectric queues main-thread work; every helper that clicks or changes state calls this so
     * dialogs, list refreshes and saves have happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the box's checked state directly; no click is performed, so only the state read by OK
     * matters.
     */
    private static void check(Activity a, int box) {
        ((CheckBox) a.findViewById(box)).setChecked(true);
    }

    /** Taps the row of the ListView with the given id that shows the given text. */
    private static void tapRow(Activity a, int listId, String text) {
        // Matches each adapter item by String.valueOf against the text and clicks every match.
        // When nothing matches, nothing happens, and the failure shows only later in the row's
        // Lands check.
        ListView list = (ListView) a.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++)
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
    }

    /** Hands the item editor a picker's result for the request it started. */
    private static void pick(Activity a, int button, Intent result) {
        // The button has to start an activity for result. getNextStartedActivityForResult takes
        // that request off the queue, and receiveResult routes the picker's data back through the
        // request code of the matching intent.
        a.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    /** Back from an item editor (which sets no result) or a plugin's editor. */
    private void back(ShadowActivity.IntentForResult started, int result, Intent data) {
        // Delivers the result for the given started intent, then resumes the controller that the
        // caller paused. Item editors set no result, so tests pass RESULT_CANCELED and still
        // expect the item kept; idle() lets the list refresh.
        shadowOf(editor).receiveResult(started.intent, result, data);
        controller.resume();
        idle();
    }

    /**
     * Converts an adapter position into a child index by subtracting the first visible position.
     * This assumes the row is on screen; otherwise getChildAt returns null.
     */
    private View row(int position) {
        ListView list = editor.getListView();
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Both y values are the vertical middle of a row, e.g. top 100 and height 60 give 130, and
     * both are measured before any event. x = 2 keeps the touch at the left edge; down, move and
     * up follow 50 ms apart on one gesture.
     */
    private void drag(int from, int to) {
        float y1 = row(from).getTop() + row(from).getHeight() / 2f, y2 = row(to).getTop() + row(to).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        ListView list = editor.getListView();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 2, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 2, y2, 0));
        idle();
    }

    /**
     * Clicks an entry of the most recently shown dialog, so it must follow the click that opened
     * that dialog.
     */
    private void choose(int position) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }

    @Test
    public void everyKindIsAddedThroughItsEditor() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        String self = ctx.getPackageName();
        // Seeds what the item editors list: the "Office" location, the "Work" profile, and a
        // bonded device named "Car kit" that tapRow finds by its text.
        RulesManager.getInstance().saveLocation(ctx, new WifiLocation("Office", "officeap"));
        Profile work = new Profile();
        work.title = "Work";
        ProfileManager.getInstance(ctx).saveProfile(ctx, work);
        // The bonded device is set up with the Bluetooth connect permission granted, and its name
        // is the text tapRow matches in the paired-device list.
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice kit = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(kit).setName("Car kit");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(kit));
        Intent appPicked = new Intent().putExtra("package_name", self).putExtra("app_name", "Profiles");
        Intent activityPicked = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Profiles").putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent().setComponent(new ComponentName(self, self + ".manager.WhatsnewActivity")));
        // Opened only after seeding, so the rule editor and the item editors it starts see the
        // saved location and profile.
        open();

        // menu item, its editor, what the test sets there, what must land in the rule's item
        Object[][] table = {
            {R.id.time_condition, TimeConditionActivity.class, (Edit) a -> {
                ((TimePicker) a.findViewById(R.id.fromTimePicker)).setHour(7);
                ((TimePicker) a.findViewById(R.id.fromTimePicker)).setMinute(15); },
                (Lands) c -> ((TimeCondition) c).getStartTime().getHour() == 7 && ((TimeCondition) c).getStartTime().getMinute() == 15},
            {R.id.cron_condition, CronConditionActivity.class, (Edit) a -> {
                ((SeekBar) a.findViewById(R.id.on_seekbar)).setProgress(15);
                ((SeekBar) a.findViewById(R.id.delay_seekbar)).setProgress(45); },
                (Lands) c -> ((CronCondition) c).getActiveMinutes() == 15 && ((CronCondition) c).getWaitMinutes() == 45
                        && c.toString().equals("15 min on, then 45 min off")},
            {R.id.battery_condition, BatteryConditionActivity.class, (Edit) a -> ((SeekBar) a.findViewById(R.id.seekbar)).setProgress(30),
                (Lands) c -> ((BatteryCondition) c).getBatteryThreshold() == 30 && ((BatteryCondition) c).getChargerState() == -1},
            {R.id.sound_condition, HeadsetConditionActivity.class, (Edit) a -> check(a, R.id.inverse_logic),
                (Lands) c -> c instanceof HeadsetCondition && ((OperatorCondition) c).isInverted()},
            {R.id.dock_condition, DockConditionActivity.class, (Edit) a -> ((ListView) a.findViewById(R.id.list)).performItemClick(null, 1, 1),
                (Lands) c -> ((DockCondition) c).getDockState() == 1},
            {R.id.screen_condition, ScreenConditionActivity.class, (Edit) a -> check(a, R.id.inverse_logic),
                (Lands) c -> c instanceof ScreenCondition && ((OperatorCondition) c).isInverted()},
            {R.id.wifi_condition, WifiConditionActivity.class, (Edit) a -> check(a, R.id.inverse_logic),
                (Lands) c -> c instanceof WifiCondition && ((OperatorCondition) c).isInverted()},
            {R.id.pairedbt_condition, PairedBTDeviceConditionActivity.class, (Edit) a -> tapRow(a, R.id.list, "Car kit"),
                (Lands) c -> ((PairedBTCondition) c).getSummary().contains("Car kit")},
            {R.id.profile_condition, ProfileConditionActivity.class, (Edit) a -> tapRow(a, R.id.list, "Work"),
                (Lands) c -> work.getName().equals(((ProfileCondition) c).getProfileName())},
            {R.id.running_app_condition, RunningAppConditionActivity.class, (Edit) a -> pick(a, R.id.select_app, appPicked),
                (Lands) c -> self.equals(((RunningAppCondition) c).getAppName())},
            {R.id.call_condition, InCallConditionActivity.class, (Edit) a -> {
                ((Spinner) a.findViewById(R.id.select_group)).setSelection(1);
                // The call editor both picks entry 1 of the group spinner and checks inversion;
                // its check expects mode "<any number>" and an inverted condition.
                check(a, R.id.inverse_logic); },
                (Lands) c -> ((InCallCondition) c).getMode().equals("<any number>") && ((OperatorCondition) c).isInverted()},
            {R.id.active_call_condition, InCallConditionActivity.class, (Edit) a -> ((Spinner) a.findViewById(R.id.select_group)).setSelection(1),
                (Lands) c -> ((ActiveCallCondition) c).getMode().equals("<any number>")},
            {R.id.missed_event_condition, InCallConditionActivity.class, (Edit) a -> ((Spinner) a.findViewById(R.id.select_group)).setSelection(1),
                (Lands) c -> ((MissedEventCondition) c).getMode().equals("<any number>")},
            {R.id.missed_sms_condition, InCallConditionActivity.class, (Edit) a -> ((Spinner) a.findViewById(R.id.select_group)).setSelection(1),
                (Lands) c -> ((MissedSmsCondition) c).getMode().equals("<any number>")},
            {R.id.location_condition, LocationConditionActivity.class, (Edit) a -> tapRow(a, R.id.list, "Office"),
                (Lands) c -> "Office".equals(((LocationCondition) c).getLocationName())},
            {R.id.calendar_condition, CalendarConditionActivity.class, (Edit) a -> {
                // The calendar editor is a PreferenceActivity, so its settings are found by key
                // strings from resources rather than by view ids.
                PreferenceActivity p = (PreferenceActivity) a;
                ((CheckBoxPreference) p.findPreference(a.getText(R.string.calendar_busy_only_key))).setChecked(true);
                ((EditTextPreference) p.findPreference(a.getText(R.string.calendar_start_earlier_key))).setText("");
                // The add-keyword preference's change listener is called directly with "Meeting",
                // in place of typing into its dialog.
                Preference add = p.findPreference(a.getText(R.string.add_keyword_key));
                add.getOnPreferenceChangeListener().onPreferenceChange(add, "Meeting"); },
                (Lands) c -> ((CalendarCondition) c).isBusy() && ((CalendarCondition) c).getNames().contains("Meeting")},
            {R.id.activate_profile_action, ActivateProfileActionActivity.class, (Edit) a -> tapRow(a, R.id.list, "Work"),
                (Lands) c -> work.getName().equals(((ActivateProfileAction) c).getProfileName())},
            {R.id.activate_app_action, RunAppActionActivity.class, (Edit) a -> pick(a, R.id.select_app, activityPicked),
                (Lands) c -> self.equals(((RunAppAction) c).getAppPackageName())},
            {R.id.notify_action, NotifyActionActivity.class, (Edit) a -> ((EditText) a.findViewById(R.id.notify_text_on)).setText("Hi"),
                (Lands) c -> "Hi".equals(((NotifyRuleAction) c).getTextOn())},
            {R.id.pause_action, PauseActionActivity.class, (Edit) a -> ((EditText) a.findViewById(R.id.pause_edit)).setText("5"),
                (Lands) c -> "5".equals(((PauseAction) c).getDelaySeconds())},
        };
        // Each row runs the same cycle: menu item, started intent, item editor, OK, result back,
        // then lookup and check. The class name is the assertion message, so a failure names its
        // row.
        for (Object[] row : table) {
            Class<? extends Activity> kind = (Class<? extends Activity>) row[1];
            // true means the editor handled the menu id; the next line then expects exactly one
            // activity started for result.
            assertTrue(kind.getName(), editor.onOptionsItemSelected(new RoboMenuItem((Integer) row[0])));
            ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
            // Paused before the item editor exists, so that back() can resume it as the real
            // return would.
            controller.pause();
            assertEquals(kind.getName(), started.intent.getComponent().getClassName());
            // Built from the very intent the rule editor started, so the item editor receives the
            // rule_uid and item_uid the rule editor chose.
            Activity itemEditor = Robolectric.buildActivity(kind, started.intent).setup().get();
            idle();
            ((Edit) row[2]).on(itemEditor);
            // OK must finish the item editor; isFinishing() confirms it closed itself.
            itemEditor.findViewById(R.id.ok).performClick();
            assertTrue(kind.getName(), itemEditor.isFinishing());
            back(started, Activity.RESULT_CANCELED, null);
            // The same id lookup finds actions too, typed as Condition, which is why the action
            // rows cast inside their checks.
            Condition item = rule.findItemById(started.intent.getLongExtra("item_uid", 0));
            assertTrue(kind.getName(), item.isEnabled() && ((Lands) row[3]).in(item));
            // back in the rule editor a new condition gets the AND operator
            if (item instanceof OperatorCondition) assertEquals(kind.getName(), 2, ((OperatorCondition) item).operator);
        }

        // Plugins: the chooser lists the installed plugin, its own editor is started with request
        // code 4, and its result (summary, state) lands in the new item.
        for (String kind : new String[] {"EDIT_CONDITION", "EDIT_ACTION"}) {
            // A minimal ResolveInfo for one plugin activity, registered for the condition or
            // action plugin intent so the chooser dialog has exactly one entry to pick with
            // choose(0).
            ResolveInfo plugin = new ResolveInfo();
            plugin.activityInfo = new ActivityInfo();
            plugin.activityInfo.applicationInfo = new ApplicationInfo();
            plugin.activityInfo.packageName = plugin.activityInfo.applicationInfo.packageName = "com.example.plugin";
            plugin.activityInfo.name = "com.example.plugin.Edit";
            plugin.activityInfo.nonLocalizedLabel = "Example plugin";
            shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent("com.torrovo.profiles.plugin." + kind), plugin);
            assertTrue(editor.onOptionsItemSelected(new RoboMenuItem(kind.endsWith("CONDITION") ? R.id.plugin_condition : R.id.plugin_action)));
            idle();
            choose(0);
            ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
            // Request code 4 is what routes the plugin's result, rather than an item editor's,
            // back into the new item.
            assertEquals(4, started.requestCode);
            assertEquals("com.torrovo.profiles.plugin." + kind, started.intent.getAction());
            controller.pause();
            Bundle state = new Bundle();
            state.putString("level", "high");
            // RESULT_OK with a summary and a state bundle; the checks below read both from the
            // last condition and action.
            back(started, Activity.RESULT_OK, new Intent().putExtra("summary", "When high").putExtra("state", state));
        }
        // Plugin items were added after all table rows, so each is the last of its list.
        PluginCondition pc = (PluginCondition) rule.getConditions().get(rule.getConditions().size() - 1);
        assertEquals("When high", pc.getSummary());
        assertEquals("high", pc.getState().getString("level"));
        PluginAction pa = (PluginAction) rule.getActions().get(rule.getActions().size() - 1);
        assertEquals("When high", pa.getSummary());

        // 17 conditions and 5 actions, each a row under its category; the complete rule is enabled and stored.
        assertEquals(17, rule.getConditions().size());
        assertEquals(5, rule.getActions().size());
        assertEquals(2 + 17 + 5, editor.getListView().getCount());
        assertTrue(rule.isEnabled());
        // The rule is stored under "rule_" plus its id, and the stored text has to equal the
        // current serialization, so nothing is left unsaved.
        assertEquals(rule.serialize(), RulesManager.getPreferences(editor).getString("rule_" + rule.getId(), null));
    }

    /**
     * Adds the condition, then starts its editor directly with rule_uid and item_uid and no rule
     * editor in between. The controller is returned so the test can recreate or pause it.
     */
    private <T extends Activity> ActivityController<T> editItem(Class<T> kind, OperatorCondition item) {
        rule.addCondition(item);
        return Robolectric.buildActivity(kind, new Intent().putExtra("rule_uid", rule.getId()).putExtra("item_uid", item.getId())).setup();
    }

    /** Opens the time editor's repeat dialog, taps the given days and closes it with the given button. */
    private static void repeat(Activity a, int button, int day) {
        // Each call opens a new dialog, toggles one entry and closes with the given button, so the
        // result depends on what the dialog starts from.
        a.findViewById(R.id.repeat).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(day);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void itemEditorsKeepWhatIsShown() {
        // Repeat days: a cancelled dialog's tick is not shown again; accepted days show after a
        // restart, yet reach the condition only by the editor's OK.
        TimeCondition time = new TimeCondition();
        // Only day 0 is cleared, so the every-day label appears exactly when day 0's tick has been
        // accepted.
        time.days[0] = false;
        ActivityController<TimeConditionActivity> times = editItem(TimeConditionActivity.class, time);
        // The first tick is cancelled. If it were kept, the second dialog's tap would turn day 0
        // off again and the label would not read every day.
        repeat(times.get(), DialogInterface.BUTTON_NEGATIVE, 0);
        repeat(times.get(), DialogInterface.BUTTON_POSITIVE, 0);
        String everyDay = times.get().getString(R.string.time_every_day);
        assertEquals(everyDay, ((TextView) times.get().findViewById(R.id.repeat)).getText().toString());
        // Recreation rebuilds the activity, so the label has to come from its saved state.
        times.recreate();
        assertEquals(everyDay, ((TextView) times.get().findViewById(R.id.repeat)).getText().toString());
        // Cancel discards the accepted days, so the condition still has day 0 off.
        times.get().findViewById(R.id.cancel).performClick();
        assertFalse(time.days[0]);

        // Profiles: a tap picks the row's profile although one was added while the editor was paused.
        Profile work = new Profile();
        work.title = "Work";
        ProfileManager.getInstance(RuntimeEnvironment.getApplication()).saveProfile(RuntimeEnvironment.getApplication(), work);
        ProfileCondition onProfile = new ProfileCondition();
        ActivityController<ProfileConditionActivity> profiles = editItem(ProfileConditionActivity.class, onProfile);
        // A profile saved while the editor is paused lets the list change on resume; the tap
        // selects by text, so the chosen profile has to match the tapped row.
        profiles.pause();
        Profile alpha = new Profile();
        alpha.title = "Alpha";
        ProfileManager.getInstance(RuntimeEnvironment.getApplication()).saveProfile(RuntimeEnvironment.getApplication(), alpha);
        profiles.resume();
        tapRow(profiles.get(), R.id.list, "Work");
        profiles.get().findViewById(R.id.ok).performClick();
        assertEquals(work.getName(), onProfile.getProfileName());
    }

    @Test
    public void operatorsDelayDragDeleteAndCancel() {
        OperatorCondition headset = new HeadsetCondition(), screen = new ScreenCondition(), wifi = new WifiCondition();
        for (OperatorCondition c : new OperatorCondition[] {headset, screen, wifi}) {
            // Every condition starts with operator 2 (AND), so each choice below is a change that
            // can be seen.
            c.operator = 2;
            rule.addCondition(c);
        }
        PauseAction pause = new PauseAction();
        rule.addAction(pause);
        rule.addAction(new NotifyRuleAction());
        open();
        // Rows: 0 Conditions, 1-3 the conditions, 4 Actions, 5-6 the actions.

        // Operator button: bracketed OR, AND, OR by choice 0, 1, 2; saved at once. The last condition has none.
        int[] operators = {3, 2, 1};
        for (int choice = 0; choice < 3; choice++) {
            // button1 in row 1 is the first condition's operator button; each choice is saved
            // immediately, before any OK.
            row(1).findViewById(android.R.id.button1).performClick();
            choose(choice);
            assertEquals(operators[choice], headset.operator);
            assertTrue(RulesManager.getPreferences(editor).getString("rule_" + rule.getId(), "").contains("pm=" + operators[choice]));
        }
        // Row 3 holds the last condition, whose operator button is hidden.
        assertEquals(View.INVISIBLE, row(3).findViewById(android.R.id.button1).getVisibility());

        // Drag from the left edge of the first condition's row onto the third's: they swap and the rule is saved.
        drag(1, 3);
        assertEquals(wifi, rule.getConditions().get(0));
        assertEquals(headset, rule.getConditions().get(2));
        String stored = RulesManager.getPreferences(editor).getString("rule_" + rule.getId(), "");
        // The stored text must list wifi before the headset condition's entry, so the swap is what
        // was saved.
        assertTrue(stored, stored.indexOf("wifi") < stored.indexOf("sound_routing"));

        // Long-press a condition row, "Delete": it leaves the rule and the screen.
        assertTrue(row(2).performLongClick());
        choose(0);
        assertNull(rule.findItemById(screen.getId()));
        assertEquals(2, rule.getConditions().size());

        ListView list = editor.getListView();
        // Activation delay from the menu, in seconds: stored in ms and shown as a Tweaks row; a tap edits it.
        assertTrue(editor.onOptionsItemSelected(new RoboMenuItem(R.id.activation_delay_tweak)));
        AlertDialog delay = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) delay.findViewById(R.id.text_edit)).setText("45");
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 45 seconds typed become 45000 ms in the rule.
        assertEquals(45000, rule.activateDelay);
        // The Tweaks row is the list's last row.
        int tweak = list.getCount() - 1;
        assertEquals("act_delay", ((Preference) list.getItemAtPosition(tweak)).getKey());
        list.performItemClick(row(tweak), tweak, tweak);
        // Tapping the row has to open a new dialog; the assignment keeps that dialog for the edits
        // that follow.
        assertNotSame(delay, delay = ShadowAlertDialog.getLatestAlertDialog());
        // The stored 45000 ms is shown back as seconds.
        assertEquals("45", ((EditText) delay.findViewById(R.id.text_edit)).getText().toString());
        ((EditText) delay.findViewById(R.id.text_edit)).setText("10");
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(10000, rule.activateDelay);

        // A new item whose editor is cancelled is removed again.
        int rows = list.getCount();
        assertTrue(editor.onOptionsItemSelected(new RoboMenuItem(R.id.dock_condition)));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        controller.pause();
        DockConditionActivity dock = Robolectric.buildActivity(DockConditionActivity.class, started.intent).setup().get();
        dock.findViewById(R.id.cancel).performClick();
        assertTrue(dock.isFinishing());
        // The rule editor gets the same cancelled result as after OK, yet the item has to go, so
        // the editor itself must tell the two apart.
        back(started, Activity.RESULT_CANCELED, null);
        assertNull(rule.findItemById(started.intent.getLongExtra("item_uid", 0)));
        assertEquals(2, rule.getConditions().size());
        assertEquals(rows, list.getCount());
        // The removal must also reach the rule's serialized form.
        assertFalse(rule.serialize().contains("dock"));

        // With no condition left (rows: 0 Conditions, 1 its info row, 2 Actions, 3-4 the actions), an
        // action dropped on the info row stays, and one dropped on the other action swaps with it.
        while (!rule.getConditions().isEmpty()) {
            assertTrue(row(1).performLongClick());
            choose(0);
        }
        // The pause action in row 3 is dropped on the info row and stays first.
        drag(3, 1);
        assertEquals(pause, rule.getActions().get(0));
        // Dropped on the other action's row, it swaps with it and becomes the second action.
        drag(3, 4);
        assertEquals(pause, rule.getActions().get(1));
    }
}
