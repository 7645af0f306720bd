/*
 * Runs the plugins tab, the Tools settings screen and the service's status notification against a
 * registered Plugin receiver, a running AutoProfileService and the static Environment2 settings.
 * Plugin records every broadcast in a static list and answers status, start/stop and condition
 * queries from two static flags, so the tests steer it and read it through those statics only. The
 * Environment2 fields are put back to fixed values before and after each test, because the Tools
 * screen writes them and the service reads them. Settings are changed through the preferences' own
 * listeners, and any service start a listener asks for is passed into the test's service instance
 * by hand.
 */
package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.EpochCondition;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.plugin.PluginAction;
import com.torrovo.profiles.plugin.PluginCondition;
import com.torrovo.profiles.plugin.PluginInfo;
import com.torrovo.profiles.profile.ActivateProfileActivity;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;
import com.torrovo.profiles.profile.ProfileStorage;
import com.torrovo.profiles.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plugins (tab4), Tools (tab5) and the service's status notification, each run from where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PluginsToolsJobTest {
    private static final String PKG = "com.example.plugin";
    private Application app;

    /**
     * Stand-in for the plugin app's receiver: answers status, start/stop and condition checks as a plugin does. Host
     * setup: a device makes one receiver object per broadcast, so ordered and plain broadcasts go to two objects here.
     */
    static class Plugin extends BroadcastReceiver {
        /**
         * Static, so both registered Plugin objects share one record and one state. Cleared at the
         * start of the plugin test.
         */
        static final List<Intent> received = new ArrayList<Intent>();
        static boolean started, met;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every intent is logged before it is answered, so last() can find it afterwards.
            received.add(intent);
            // Strips the prefix that all plugin actions share, leaving for example START_PLUGIN.
            String action = intent.getAction().substring("com.torrovo.profiles.plugin.".length());
            // A start sets started to true and a stop sets it to false.
            if (action.equals("START_PLUGIN") || action.equals("STOP_PLUGIN")) started = action.startsWith("START");
            else if (action.equals("QUERY_PLUGIN_STATUS")) getResultExtras(true).putInt("plugin_status", started ? 0 : 1);
            else if (action.equals("CHECK_CONDITION"))
                for (String id : intent.getBundleExtra("states").keySet()) getResultExtras(true).putBoolean(id, met);
        }

        /**
         * Returns the newest intent whose action ends with the given text, or null. Callers can
         * leave out the prefix.
         */
        static Intent last(String action) {
            for (int i = received.size() - 1; i >= 0; i--)
                if (received.get(i).getAction().endsWith(action)) return received.get(i);
            return null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInitializer.init(app);
        // defaults() runs after init, so every test starts from the same Environment2 values
        // whatever init set.
        defaults();
        Environment2.backupDir = ProfileStorage.getExternalSettingsDir();
        // The debug log and the card wallpapers folder are both placed under this directory
        // further down, so it is created here.
        new File(Environment2.backupDir).mkdirs();
        ProfileManager.getInstance(app).reload(app, false);
    }

    @After
    public void defaults() {
        Environment2.debugLogging = Environment2.statusNotificationEnabled = Environment2.statusCounterEnabled = false;
        Environment2.wallpapersOnCard = Environment2.oneProfileMode = Environment2.widgetAutoClose = false;
        Environment2.cmBasedFirmware = Environment2.gpsHack = false;
        Environment2.statusNotificationColor = "0";
        // 60000 ms is a 60 s check. The period test puts this value back before restarting the
        // service, so the new period can only come from storage.
        Environment2.ruleCheckPeriodMillis = 60000;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification status() {
        // Looks up the service's status notification under the fixed id 32132. Null means none is
        // posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(32132);
    }

    /** The user changes a setting: the framework hands the new value to the screen's listener. */
    private void change(ToolsActivity tools, String key, Object value, AutoProfileService service) {
        Preference p = tools.findPreference(key);
        // The listener is called directly, so no Preference persistence runs here. Any stored
        // value checked afterwards was written by the screen's own listener.
        assertTrue(key, p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
        // Passes every service start the screen asked for into the given service, in order, until
        // none is left.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) service.onStartCommand(start, 0, 1);
        idle();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        // Prefixes each action with the plugin namespace that Plugin.onReceive strips.
        for (String action : actions) filter.addAction("com.torrovo.profiles.plugin." + action);
        return filter;
    }

    @Test
    public void pluginIsListedStartedStoppedAndItsConditionAndActionReachTheRule() throws Exception {
        // The plugin app, installed with the plugin actions.
        ComponentName receiver = new ComponentName(PKG, PKG + ".PluginReceiver");
        ActivityInfo info = new ActivityInfo();
        info.packageName = PKG;
        info.name = receiver.getClassName();
        info.nonLocalizedLabel = "Example plugin";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PKG;
        pkg.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
        // The package manager entry declares the receiver for QUERY_PLUGIN_STATUS only. The actual
        // answers come from the Plugin objects registered below.
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("com.torrovo.profiles.plugin.QUERY_PLUGIN_STATUS"));
        // The statics carry over between tests, so they are reset here.
        Plugin.received.clear();
        Plugin.started = Plugin.met = false;
        app.registerReceiver(new Plugin(), filter("QUERY_PLUGIN_STATUS", "CHECK_CONDITION"));
        app.registerReceiver(new Plugin(), filter("START_PLUGIN", "STOP_PLUGIN", "PERFORM_ACTION"));

        // Tab4 lists it with its status; the toggle starts and stops it.
        ListPluginsActivity screen = Robolectric.buildActivity(ListPluginsActivity.class).setup().get();
        idle();
        ListView list = screen.getListView();
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Example plugin", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(PKG, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        ToggleButton toggle = (ToggleButton) row.findViewById(R.id.button);
        // Before any click the plugin answers status 1, shown as stopped.
        assertEquals(screen.getString(R.string.plugin_status_stopped), toggle.getText().toString());
        toggle.performClick();
        idle();
        assertTrue(Plugin.started);
        // Passing the old row as convertView rebinds it to the status read again after the click.
        toggle = (ToggleButton) list.getAdapter().getView(0, row, list).findViewById(R.id.button);
        assertEquals(screen.getString(R.string.plugin_status_started), toggle.getText().toString());
        assertTrue(toggle.isChecked());
        toggle.performClick();
        idle();
        assertFalse(Plugin.started);
        assertEquals(screen.getString(R.string.plugin_status_stopped),
                ((TextView) list.getAdapter().getView(0, row, list).findViewById(R.id.button)).getText().toString());

        // A rule "plugin condition -> plugin action"; the plugin triggers a check and answers "met".
        PluginInfo pi = new PluginInfo("Example plugin", PKG, receiver.getClassName());
        RulesManager rm = RulesManager.getInstance();
        Rule rule = rm.createRule();
        PluginCondition condition = new PluginCondition(pi);
        // The condition's state bundle must come back unchanged inside the states extra of
        // CHECK_CONDITION.
        Bundle state = new Bundle();
        state.putString("mode", "x");
        condition.setState(state);
        rule.addCondition(condition);
        rule.addAction(new PluginAction(pi));
        rule.setEnabled(true);
        rm.saveRule(app, rule);
        AutoProfileService service = Robolectric.setupService(AutoProfileService.class);
        idle();
        // met is set only after the service is running, so the trigger below is what leads to the
        // met answer.
        Plugin.met = true;
        // TRIGGER_CONDITION names only the package. The service then sends CHECK_CONDITION and,
        // once the condition is met, PERFORM_ACTION.
        app.sendBroadcast(new Intent("com.torrovo.profiles.plugin.TRIGGER_CONDITION")
                .putExtra("plugin_package", PKG).putExtra("state", new Bundle()));
        // Polls up to 500 times, 10 ms apart, about 5 s, because PERFORM_ACTION is not sent within
        // the broadcast call itself.
        for (int i = 0; i < 500 && Plugin.last("PERFORM_ACTION") == null; i++) {
            idle();
            Thread.sleep(10);
        }
        Intent check = Plugin.last("CHECK_CONDITION");
        assertNotNull("CHECK_CONDITION sent", check);
        Bundle states = check.getBundleExtra("states");
        // One condition gives one entry, keyed by an id the test does not know, hence the
        // iterator.
        assertEquals(1, states.size());
        assertEquals("x", states.getBundle(states.keySet().iterator().next()).getString("mode"));
        // Asserts on the rule held in service.ruleFlags, not on the test's rule object.
        Rule loaded = (Rule) service.ruleFlags.getActiveRules().iterator().next();
        assertTrue("the met condition activates the rule", loaded.isActive());
        Intent perform = Plugin.last("PERFORM_ACTION");
        assertNotNull("PERFORM_ACTION sent", perform);
        // The action intent is addressed to the plugin's receiver component directly and carries
        // rule_triggered set to true.
        assertEquals(receiver, perform.getComponent());
        assertTrue(perform.getBooleanExtra("rule_triggered", false));
    }

    @Test
    public void toolsSettingsPersistAndChangeWhatTheServiceDoes() throws Exception {
        // Any AsyncTask the screen starts runs inline, so its outcome is visible when change
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        SharedPreferences saved = RulesManager.getPreferences(app);
        AutoProfileService service = Robolectric.setupService(AutoProfileService.class);
        idle();
        Environment2.internalSdCard = true; // a device with an internal SD card shows "Backup storage"
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // This text is the whole about summary now, and the required prefix of it later once debug
        // logging is on.
        String licence = LicenseGate.getStatusText(tools).toString();
        assertEquals(licence, tools.findPreference("about").getSummary().toString());

        // Status notification: on, dark colour, off.
        assertNull(status());
        change(tools, "status_msg_settings", true, service);
        assertTrue(saved.getBoolean("status_msg_settings", false));
        // With the status message on, the default colour uses the 2_3 layout. Colour "2" below
        // switches it to the dark layout.
        assertEquals(R.layout.status_notification_2_3, status().contentView.getLayoutId());
        change(tools, "status_msg_color", "2", service);
        assertEquals("2", saved.getString("status_msg_color", null));
        assertEquals(R.layout.status_notification_dark, status().contentView.getLayoutId());
        change(tools, "status_msg_settings", false, service);
        assertFalse(saved.getBoolean("status_msg_settings", true));
        assertNull(status());

        // Debug log: once on, the screen and the service write to the log beside the backups.
        Intent ruleCheck = new Intent(app, AutoProfileService.class).setAction("rulecheck");
        // This check runs before logging is on, so it must not be written. The exactly-once
        // assertion below depends on that.
        service.onStartCommand(ruleCheck, 0, 2);
        change(tools, "log_settings", true, service);
        assertTrue(saved.getBoolean("log_settings", false));
        service.onStartCommand(ruleCheck, 0, 3);
        String log = new String(Files.readAllBytes(new File(Environment2.backupDir, "debug.log").toPath()));
        assertTrue(log, log.contains("debug turned on"));
        // indexOf equal to lastIndexOf means the message appears at most once. The next line rules
        // out none.
        assertEquals(log, log.indexOf("rule check fired"), log.lastIndexOf("rule check fired"));
        assertTrue(log, log.contains("rule check fired"));

        // About row (debug on): licence status and the time to the next rule check of a timed rule.
        RulesManager rm = RulesManager.getInstance();
        Rule timed = rm.createRule();
        long now = System.currentTimeMillis();
        // The epoch bounds lie 2 h and 3 h ahead (7200000 and 10800000 ms), so an enabled rule has
        // a future check time to report.
        timed.addCondition(new EpochCondition(now + 7200000L, now + 10800000L));
        timed.setEnabled(true);
        rm.saveRule(app, timed);
        idle();
        // A new screen is built so the summary is worked out after the timed rule exists.
        String about = Robolectric.buildActivity(ToolsActivity.class).setup().get().findPreference("about").getSummary().toString();
        assertTrue(about, about.startsWith(licence + tools.getString(R.string.next_rule_check)));

        // Wallpapers move to the card and back; a move that fails turns the setting back.
        File phone = new File(FileUtils.getDataDirPath(app), "wp1.png");
        File card = new File(Environment2.backupDir + "/.wallpapers", "wp1.png");
        // Three bytes are enough for a file to move and be checked by existence.
        Files.write(phone.toPath(), new byte[] {1, 2, 3});
        change(tools, "store_wallpaper_to_card", true, service);
        assertTrue(card.exists() && !phone.exists());
        // The success toast names the folder the file now sits in, .wallpapers under backupDir.
        assertEquals(tools.getString(R.string.wallpapers_moved_success, card.getParent()), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.getBoolean("store_wallpaper_to_card", false));
        assertTrue(tools.findPreference("store_wallpaper_to_card").isEnabled());
        change(tools, "store_wallpaper_to_card", false, service);
        assertTrue(phone.exists() && !card.exists());
        String backups = Environment2.backupDir;
        // A path inside a regular file can never be created as a directory, so the next move to
        // the card fails.
        Environment2.backupDir = new File(phone, "no-card").getPath();
        change(tools, "store_wallpaper_to_card", true, service);
        Environment2.backupDir = backups;
        assertTrue(phone.exists());
        // After the failed move the file stays on the phone, and the checkbox and its stored value
        // are both off.
        assertFalse(((CheckBoxPreference) tools.findPreference("store_wallpaper_to_card")).isChecked());
        assertFalse("the turned-back setting is saved", saved.getBoolean("store_wallpaper_to_card", true));

        // Rule-check period: a restarted service checks the rules every 45 s.
        change(tools, "rulescheck_period_settings", "45", service);
        // The list value "45" is stored as an int of 45000 ms.
        assertEquals(45000, saved.getInt("rulescheck_period_settings", 0));
        // The static is put back to 60 s, so the restarted service can only get 45 s from storage.
        Environment2.ruleCheckPeriodMillis = 60000;
        AutoProfileService restarted = Robolectric.setupService(AutoProfileService.class);
        idle();
        // The count of wake-lock acquisitions tracks the checks here: none more in the first 44 s,
        // and at least one more by 45 s.
        int held = shadowOf(restarted.wakeLock).getTimesHeld();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertEquals(held, shadowOf(restarted.wakeLock).getTimesHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(restarted.wakeLock).getTimesHeld() > held);

        // Watchdog: once the running one fires, the next is set 10 minutes on.
        change(tools, "watchdog_settings", "10", service);
        // After 3 minutes the running watchdog has fired at some time t ≤ 3 min, so the next one
        // is at t + 10 min, still more than 5 minutes ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        long watchdog = 0;
        // If several alarms carry the watchdog action, the last one listed wins.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if ("watchdog".equals(shadowOf(a.operation).getSavedIntent().getAction())) watchdog = a.triggerAtTime;
        assertTrue(watchdog > SystemClock.elapsedRealtime() + 300000);

        // The other switches come back from storage onto the screen, each under the key the screen uses.
        String[] keys = {"widget_autoclose", "status_counter_settings", tools.getString(R.string.one_profile_mode_key),
                "cm_based_firmware", "gps_hack"};
        for (String key : keys) change(tools, key, true, service);
        change(tools, "backup_dir", "sdcard-ext", service);
        // defaults() clears the statics and loadSettings refills them from storage, so the
        // reopened screen can only show what was saved.
        defaults();
        RulesManager.loadSettings(app);
        ToolsActivity reopened = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        for (String key : keys) assertTrue(key, ((CheckBoxPreference) reopened.findPreference(key)).isChecked());
        assertTrue(((CheckBoxPreference) reopened.findPreference("log_settings")).isChecked());
        // Colour "2", saved much earlier, is still there, along with the backup_dir choice.
        assertEquals("2", ((android.preference.ListPreference) reopened.findPreference("status_msg_color")).getValue());
        assertEquals("sdcard-ext", ((android.preference.ListPreference) reopened.findPreference("backup_dir")).getValue());
    }

    @Test
    public void statusNotificationListsActiveProfilesAndOpensTheActivateWindow() {
        // The status notification is switched on in storage before the service starts.
        RulesManager.getPreferences(app).edit().putBoolean("status_msg_settings", true).commit();
        ProfileManager profiles = ProfileManager.getInstance(app);
        Profile home = new Profile(), work = new Profile();
        home.title = "Home";
        work.title = "Work";
        // Both saves must succeed, or the titles could not appear in the text below.
        assertTrue(profiles.saveProfile(app, home) && profiles.saveProfile(app, work));
        Robolectric.setupService(AutoProfileService.class);
        idle();
        // With no profile active, the text is the no-profiles string.
        assertEquals(app.getString(R.string.ongoing_note_no_profiles_active), text(status()));

        // Two toggles turn both profiles on. The text lists the active titles separated by commas.
        profiles.toggleProfile(app, null, home);
        profiles.toggleProfile(app, null, work);
        idle();
        Notification n = status();
        assertEquals("Home, Work", text(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivateProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.torrovo.profiles.profile.SELECT", open.getAction());

        // Toggling Home again turns it off, leaving only Work.
        profiles.toggleProfile(app, null, home);
        idle();
        assertEquals("Work", text(status()));
    }

    private String text(Notification n) {
        // Inflates the RemoteViews into a throwaway parent to read the text view that the service
        // filled.
        View view = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.text)).getText().toString();
    }
}
