/*
 * Runs three user paths through the real activities, service and widget provider under
 * Robolectric, driving the main looper by hand and joining the worker threads that activation
 * starts. For timed activation, the profile is picked in the widget window. The test then plays
 * the system's part: it finds the service's "rulecheck" alarm, moves the shadow clock to its
 * trigger time and sends the alarm's intent back to the service until the profile has ended. The
 * widget case reads colours from the LED bitmap. The Tools case drives the backup and restore
 * preference dialogs and reads their toasts.
 */
package com.torrovo.profiles.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.AutoProfileService;
import com.torrovo.profiles.manager.ToolsActivity;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.RuleManager;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Timed activation running out through the service's rule check, the home-screen widget, and backup and restore in
 * Tools, each from where the user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTimedWidgetBackupTest {
    private Application app;
    private ProfileManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInitializer.init(app);
        manager = ProfileManager.getInstance(app);
        manager.reload(app, false);
    }

    private Profile newProfile(String title, int color, boolean onWidget) {
        Profile p = new Profile();
        p.title = title;
        p.color = color;
        p.showOnWidget = onWidget;
        assertTrue(manager.saveProfile(app, p));
        return p;
    }

    /**
     * Tasks posted to the main looper, such as results from worker threads, wait until this runs
     * them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the worker threads started since {@code before} (activation, rule actions), then runs what they posted. */
    private static void joinNewThreads(Set<Thread> before) throws InterruptedException {
        idle();
        // Only non-daemon threads created after the snapshot are joined, each for at most 10 s, so
        // one that never ends delays the test but cannot hang it; the first idle lets queued work
        // start them.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t != Thread.currentThread() && !t.isDaemon()) t.join(10000);
        idle();
    }

    private static ListView openWidgetWindow(Intent intent) {
        ActivateProfileActivity window = Robolectric.buildActivity(ActivateProfileActivity.class, intent).setup().get();
        return (ListView) window.findViewById(R.id.listview);
    }

    /** Fires the service's pending "rulecheck" alarm as the system does, once the clock has reached it. */
    private void fireRuleCheck(ServiceController<AutoProfileService> service, int startId) throws InterruptedException {
        Intent check = null;
        long at = 0;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if ("rulecheck".equals(i.getAction())) { check = i; at = a.triggerAtTime; }
        }
        assertNotNull("rule check alarm set", check);
        // The clock only moves forward: an alarm already due gives 0, so a trigger at 5000 with
        // now at 7000 advances 0 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, at - SystemClock.elapsedRealtime())));
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // The alarm's intent is delivered as a start command, with startId counting up on each
        // call.
        service.withIntent(check).startCommand(0, startId);
        joinNewThreads(before);
    }

    @Test
    public void timedActivationEndsWhenTheRuleCheckAlarmFiresPastItsEnd() throws Exception {
        Profile work = newProfile("Work", 0xff00ff00, true);
        ServiceController<AutoProfileService> service = Robolectric.buildService(AutoProfileService.class).create();
        idle();
        RuleManager rules = RulesManager.getInstance().getRules();
        // This is the baseline number of inactive rules, so the rule added by the timed activation
        // can be counted.
        int temporary = rules.getInactiveRuleIds().size();
        ListView list = openWidgetWindow(new Intent("com.torrovo.profiles.profile.SELECT"));
        // Row 0 is Work, the only profile made here; its timed button opens the duration dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.timed).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // "Until..."
        long started = ShadowSystem.currentTimeMillis();
        Calendar end = Calendar.getInstance();
        // The picker takes hour and minute only, so the seconds of started drop out of the end
        // that is set.
        end.setTimeInMillis(started + 20 * 60000L);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(work.active);
        idle(); // the new rule makes the service check the rules and set its alarm

        int fired = 0;
        while (work.active && fired < 6) fireRuleCheck(service, ++fired);
        assertFalse(work.active);
        long ran = ShadowSystem.currentTimeMillis() - started;
        // ran counts shadow time, which the advances in fireRuleCheck moved, so it shows when the
        // ending check came: at least 20 and under 21 minutes after the start.
        assertTrue("ended at the picked time, " + ran, ran >= 20 * 60000L && ran < 21 * 60000L);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ending is announced in the notification with id R.string.iconized, under the
        // profile's title.
        assertEquals("Deactivating Work", String.valueOf(shadowOf(nm).getNotification(R.string.iconized).tickerText));
        // The ended timed rule still counts among the inactive rules right after the ending.
        assertEquals(temporary + 1, rules.getInactiveRuleIds().size());
        fireRuleCheck(service, ++fired); // the next check finds the rule over five minutes past and drops it
        assertEquals(temporary, rules.getInactiveRuleIds().size());
    }

    private static int ledPixel(ShadowAppWidgetManager widgets, int id, boolean left) {
        ImageView led = (ImageView) widgets.getViewFor(id).findViewById(R.id.led);
        Bitmap bitmap = ((BitmapDrawable) led.getDrawable()).getBitmap();
        // Alpha is masked off, so 0xff0000ff reads as 0x0000ff; the pixel comes from the left or
        // right edge at half height.
        return bitmap.getPixel(left ? 0 : bitmap.getWidth() - 1, bitmap.getHeight() / 2) & 0xffffff;
    }

    @Test
    public void widgetShowsActiveColoursAndItsWindowActivatesThePick() throws Exception {
        Profile car = newProfile("Car", 0xff0000ff, false);
        Profile home = newProfile("Home", 0xffff0000, true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ProfileAppWidgetProvider.class, R.layout.widget_layout);
        ImageView off = (ImageView) widgets.getViewFor(id).findViewById(R.id.led);
        // A new widget shows the off drawable while no profile is active.
        assertEquals(R.drawable.widget_off, shadowOf(off.getDrawable()).getCreatedFromResId());
        manager.toggleProfile(app, null, car);
        // Car is not shown on the widget, yet as the active profile its blue sets the left LED
        // pixel.
        assertEquals(0x0000ff, ledPixel(widgets, id, true));

        // The widget's button starts ActivateProfileActivity; its intent is taken from the shadow
        // and used to build that window.
        widgets.getViewFor(id).findViewById(R.id.button).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivateProfileActivity.class.getName(), open.getComponent().getClassName());
        ListView list = openWidgetWindow(open);
        assertEquals(1, list.getAdapter().getCount()); // "Car" is not shown on the widget
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Home", ((TextView) row.findViewById(R.id.text)).getText().toString());
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // The toggler's work runs on worker threads, so they are joined before the checks.
        row.findViewById(R.id.toggler).performClick();
        joinNewThreads(before);

        assertTrue(home.active);
        // Picking Home in the window leaves Car off, so both LED edges show Home's red alone.
        assertFalse(car.active);
        assertEquals(0xff0000, ledPixel(widgets, id, true));
        assertEquals(0xff0000, ledPixel(widgets, id, false));
    }

    @Test
    public void toolsBackupAndRestoreBringTheProfileBack() throws Exception {
        // This is the same static backup folder as in ProfileStorageTest; mkdirs is needed because
        // the backup writes into it.
        Environment2.backupDir = ProfileStorage.getExternalSettingsDir();
        new File(Environment2.backupDir).mkdirs();
        Profile home = newProfile("Home", 0xffff0000, true);
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();

        EditTextPreference backup = (EditTextPreference) tools.findPreference("backup_settings");
        // The preference's dialog opens only through a click on its list row.
        clickRow(tools, backup);
        backup.getEditText().setText("before-trip");
        ((AlertDialog) backup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Settings backed up", ShadowToast.getTextOfLatestToast());

        // The profile is changed after the backup, so the restore has something to undo.
        home.title = "Trip";
        home.color = 0xff00ff00;
        assertTrue(manager.saveProfile(app, home));

        ListPreference restore = (ListPreference) tools.findPreference("restore_settings");
        clickRow(tools, restore);
        // The backup is picked by its value's index in the list of backups.
        shadowOf((AlertDialog) restore.getDialog()).clickOnItem(restore.findIndexOfValue("before-trip"));
        idle();
        assertEquals("Settings restored", ShadowToast.getTextOfLatestToast());
        // The key is unchanged, so the restored profile is found under it.
        Profile back = manager.getProfileByKey(home.getName());
        assertEquals("Home", back.title);
        assertEquals(0xffff0000, back.color);
    }

    private static void clickRow(ToolsActivity tools, Preference row) {
        ListView list = tools.getListView();
        // Rows are matched by identity; performItemClick gets the index as both position and id,
        // and the idle then runs the dialog's showing.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == row) list.performItemClick(null, i, i);
        idle();
    }
}
