/*
 * Runs AutoProfileService under Robolectric against rules stored through RulesManager. Each rule
 * pairs one condition with an action that activates its own profile, and the test feeds the device
 * event each condition listens for: broadcasts, telephony and location shadows, content-provider
 * changes, alarms and plugin replies. The nested Provider serves the call-log, SMS and calendar
 * rows those conditions query. Rule checks run on the main looper and on other threads, so each
 * step ends in settle or awaitActive; these wait on the rule manager's handlerPermit semaphore and
 * on the looper before a profile's active flag is read. Other tests cover listener lifetime,
 * destroy and restart, the app in front and the limited licence.
 */
package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.maps.GeoPoint;
import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.Host;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.ActivateProfileAction;
import com.torrovo.profiles.manager.rulesengine.BatteryCondition;
import com.torrovo.profiles.manager.rulesengine.CalendarCondition;
import com.torrovo.profiles.manager.rulesengine.CellCondition;
import com.torrovo.profiles.manager.rulesengine.CellInfo;
import com.torrovo.profiles.manager.rulesengine.OperatorCondition;
import com.torrovo.profiles.manager.rulesengine.DockCondition;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.HeadsetCondition;
import com.torrovo.profiles.manager.rulesengine.InCallCondition;
import com.torrovo.profiles.manager.rulesengine.LocationCondition;
import com.torrovo.profiles.manager.rulesengine.MissedEventCondition;
import com.torrovo.profiles.manager.rulesengine.MissedSmsCondition;
import com.torrovo.profiles.manager.rulesengine.NamedGeoLocation;
import com.torrovo.profiles.manager.rulesengine.NotifyRuleAction;
import com.torrovo.profiles.manager.rulesengine.ProfileCondition;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RuleManager;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.RunAppAction;
import com.torrovo.profiles.manager.rulesengine.RunningAppCondition;
import com.torrovo.profiles.manager.rulesengine.ScreenCondition;
import com.torrovo.profiles.manager.rulesengine.TimeCondition;
import com.torrovo.profiles.manager.rulesengine.WifiCondition;
import com.torrovo.profiles.plugin.PluginCondition;
import com.torrovo.profiles.plugin.PluginInfo;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

/**
 * The service evaluates the stored rules on each event it listens to, delivered as the device delivers it, and
 * runs the actions of the rules that change.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsJobTest {
    /**
     * Package of the fake plugin; the package-manager entry, the condition's PluginInfo and the
     * trigger broadcast all use it.
     */
    private static final String PLUGIN = "com.example.plugin";
    private Application app;
    private ProfileManager profiles;
    private RulesManager rules;
    private AutoProfileService service;
    /**
     * The default zone before the test, restored afterwards because the tests set GMT, and case 0
     * sets GMT+01:00, for the whole process.
     */
    private TimeZone zone;

    /** Providers of the call log, the SMS inbox and the calendar: rows by "authority/table". */
    public static class Provider extends ContentProvider {
        /**
         * Static, so the provider instances Robolectric creates and the test share one set of
         * tables, keyed as query builds its key.
         */
        static final Map<String, String[]> COLUMNS = new HashMap<String, String[]>();
        static final Map<String, List<Object[]>> ROWS = new HashMap<String, List<Object[]>>();

        /**
         * Declares a table and starts it with no rows; tests then add rows straight to ROWS.
         */
        static void table(String key, String... columns) {
            COLUMNS.put(key, columns);
            ROWS.put(key, new ArrayList<Object[]>());
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String key = uri.getAuthority() + "/" + uri.getPathSegments().get(0);
            // A table that was never declared yields null instead of a cursor.
            if (!COLUMNS.containsKey(key)) return null;
            MatrixCursor cursor = new MatrixCursor(COLUMNS.get(key));
            for (Object[] row : ROWS.get(key)) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The licence allows full use. */
    @Before
    public void fullUseInGmt() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        LicenseGate.setLicenseMode(1);
        Environment2.maxHistorySize = 12;
        // Cleared here; the first test ends expecting P4 to stay active while P5 goes off.
        Environment2.oneProfileMode = false;
        app = RuntimeEnvironment.getApplication();
        AppInitializer.init(app);
        profiles = ProfileManager.getInstance(app);
        rules = RulesManager.getInstance();
    }

    @After
    public void fullUse() {
        TimeZone.setDefault(zone);
        // Reset so that a status notification switched on during a test does not carry into the
        // next one.
        Environment2.statusNotificationEnabled = false;
        // The limited-licence test leaves LicenseGate limited; calling setLicenseMode(1) again, as
        // @Before does, restores full use.
        LicenseGate.setLicenseMode(1);
        Environment2.maxHistorySize = 12;
    }

    private Profile profile(String title) {
        Profile p = new Profile();
        p.title = title;
        // A failed save fails the test here rather than later at lookup time.
        assertTrue(profiles.saveProfile(app, p));
        return p;
    }

    /** Stores a rule as the editor does: the condition, then an action that activates the profile. */
    private Rule rule(OperatorCondition condition, Profile target) {
        Rule rule = rules.createRule();
        condition.operator = 2;
        rule.addCondition(condition);
        ActivateProfileAction activate = new ActivateProfileAction();
        // The action names the profile by key and by title; active() reads the profile back by
        // that same key.
        activate.setNames(target.getName(), target.title);
        rule.addAction(activate);
        // Saving stores the rule; a running service then evaluates it, while a destroyed one must
        // not, as the destroy test checks.
        rules.saveRule(app, rule);
        return rule;
    }

    private boolean active(Profile p) {
        // The profile is read back by key so the flag shows what the actions set, not the copy the
        // test holds.
        return profiles.getProfileByKey(p.getName()).active;
    }

    private void startService() {
        // The service is created, then given start id 1; the instance is kept for later onStart
        // calls and system-service lookups.
        service = Robolectric.buildService(AutoProfileService.class,
                new Intent(app, AutoProfileService.class)).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until the rule checks and their action threads are done. */
    private void settle() throws Exception {
        // handlerPermit is private, so reflection reads the semaphore of the RuleManager that
        // getRules() returns.
        Field f = RuleManager.class.getDeclaredField("handlerPermit");
        f.setAccessible(true);
        Semaphore permit = (Semaphore) f.get(rules.getRules());
        // At most 3000 rounds. With no permit free a check is still running, so the loop sleeps 5
        // ms; with a permit free and the looper idle, all work is done; otherwise queued
        // main-looper messages are run and the loop looks again. The sleeps alone bound the wait
        // to about 15 s.
        for (int i = 0; i < 3000; i++) {
            if (permit.availablePermits() == 0) {
                Thread.sleep(5);
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        fail("rule check did not finish");
    }

    /** Waits for the profile; with periodic, the service's periodic rule check runs each round. */
    private void awaitActive(String event, Profile p, boolean periodic) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Advancing the looper clock by one check period lets the service's periodic rule
            // check run; the call-log and SMS cases ask for this.
            if (periodic) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Environment2.ruleCheckPeriodMillis));
            settle();
            if (active(p)) return;
            // The pause lets work on other threads post its results before the next round; 100
            // rounds bound the wait.
            Thread.sleep(20);
        }
        fail(event + " did not activate " + p.title);
    }

    private void send(String action, String key, int value) {
        app.sendBroadcast(new Intent(action).putExtra(key, value));
    }

    @Test
    public void eachEventActivatesTheProfileOfItsRule() throws Exception {
        // The column sets are what the conditions read. The single calendar row is visible
        // calendar "1", named Work, which the event added in case 9 belongs to.
        Provider.table("call_log/calls", "number");
        Provider.table("sms/inbox", "address");
        Provider.table("com.android.calendar/calendars", "_id", "calendar_displayName", "visible", "calendar_color");
        Provider.table("com.android.calendar/instances", "title", "begin", "end", "calendar_id", "duration",
                "eventLocation", "description", "availability", "allDay");
        Provider.ROWS.get("com.android.calendar/calendars").add(new Object[] {"1", "Work", 1, 0});
        for (String authority : new String[] {"call_log", "sms", "com.android.calendar"}) {
            // The same Provider class is created under each of the three authorities, so all of
            // them serve the shared static tables.
            Robolectric.buildContentProvider(Provider.class).create(authority);
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so the Wi-Fi rule stays false until case 4.
        wifi.setWifiEnabled(false);
        ComponentName plugin = new ComponentName(PLUGIN, PLUGIN + ".Receiver");
        // A receiver for the status-query action is added to the package manager under the
        // plugin's package and class names.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(plugin);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(plugin,
                new IntentFilter("com.torrovo.profiles.plugin.QUERY_PLUGIN_STATUS"));
        // Answers each condition check by marking every id in the "states" bundle as true; the
        // result extras go back to the sender of an ordered broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                Bundle met = new Bundle();
                for (String id : intent.getBundleExtra("states").keySet()) met.putBoolean(id, true);
                setResultExtras(met);
            }
        }, new IntentFilter("com.torrovo.profiles.plugin.CHECK_CONDITION"));

        GsmCellLocation office = new GsmCellLocation();
        // LAC 10 and CID 20 make the office cell; case 10 later reports the same location to the
        // phone shadow.
        office.setLacAndCid(10, 20);
        rules.saveLocation(app, new CellCondition("office", Arrays.asList(CellInfo.create(app, office))));
        // GeoPoint takes microdegrees: 51500000 and -120000 are 51.5 and -0.12 degrees, the
        // position simulated in case 11.
        rules.saveLocation(app, new NamedGeoLocation("home", new GeoPoint(51500000, -120000)));

        // The window starts 30 minutes from now on a whole minute and lasts 60 minutes. At
        // 10:07:40 GMT it runs from 10:37 to 11:37, so the rule is false at first.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long startMillis = start.getTimeInMillis();
        TimeCondition time = new TimeCondition();
        time.getStartTime().setTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        start.add(Calendar.MINUTE, 60);
        time.getEndTime().setTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        DockCondition dock = new DockCondition();
        dock.setDockState(Intent.EXTRA_DOCK_STATE_CAR);
        ScreenCondition screenOff = new ScreenCondition();
        // Inverted, the condition holds while the screen is off, which case 5 brings about.
        screenOff.setInverted(true);
        LocationCondition atOffice = new LocationCondition(), atHome = new LocationCondition();
        atOffice.setLocationName("office");
        atHome.setLocationName("home");
        Profile watched = profile("Watched");
        ProfileCondition whileWatched = new ProfileCondition();
        whileWatched.setNames(watched.getName(), watched.title);
        // Index i here matches case i of the switch below and profile P plus i; reordering one
        // means reordering the other.
        OperatorCondition[] conditions = {time, new BatteryCondition(), new HeadsetCondition(), dock, new WifiCondition(), screenOff,
                new InCallCondition("<any number>"), new MissedEventCondition("<any number>"),
                new MissedSmsCondition("<any number>"), new CalendarCondition(), atOffice, atHome, whileWatched,
                new PluginCondition(new PluginInfo("Plugin", PLUGIN, PLUGIN + ".Receiver"))};
        Profile[] targets = new Profile[conditions.length];
        Rule screenRule = null;
        for (int i = 0; i < conditions.length; i++) {
            targets[i] = profile("P" + i);
            Rule r = rule(conditions[i], targets[i]);
            // The screen rule is kept so that it can get two more actions and be saved again.
            if (conditions[i] == screenOff) screenRule = r;
        }
        RunAppAction run = new RunAppAction();
        run.setComponent("com.example.app", ".Main", "Example");
        NotifyRuleAction notify = new NotifyRuleAction();
        notify.setNotifyBar(true);
        notify.setTextOn("Screen is off");
        screenRule.addAction(run);
        screenRule.addAction(notify);
        rules.saveRule(app, screenRule);

        startService();
        settle();
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        LocationManager locations = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < conditions.length; i++) {
            // Each target must still be off before its own event, so no earlier event may already
            // satisfy a later rule.
            assertFalse("P" + i + " before its event", active(targets[i]));
            boolean periodic = false;
            switch (i) {
                case 0: // the rule-check alarm is set five minutes ahead of the window; then local time passes its
                        // start (the zone moves an hour on)
                    ShadowAlarmManager.ScheduledAlarm check = null;
                    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
                        if ("rulecheck".equals(shadowOf(a.operation).getSavedIntent().getAction())) check = a;
                    }
                    assertNotNull(check);
                    // The alarm is due five minutes before the window starts. With a start of
                    // 10:37:00 and now 10:07:40, it fires 1460 s of elapsed time from now, checked
                    // within 10 s.
                    assertEquals(SystemClock.elapsedRealtime() + startMillis - 300000 - System.currentTimeMillis(),
                            check.triggerAtTime, 10000);
                    // In GMT+01:00 local time becomes 11:07:40, inside the 10:37 to 11:37 window,
                    // so handing the alarm's intent to onStart finds the rule true.
                    TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
                    service.onStart(shadowOf(check.operation).getSavedIntent(), 2);
                    break;
                case 1: app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                        .putExtra(BatteryManager.EXTRA_LEVEL, 80)); break;
                case 2: send(Intent.ACTION_HEADSET_PLUG, "state", 1); break;
                case 3: send(Intent.ACTION_DOCK_EVENT, Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR); break;
                case 4: // on but connected to no network, then connected
                    wifi.setWifiEnabled(true);
                    // The first broadcast comes with Wi-Fi on but no connection info, and the rule
                    // must stay false; the second comes after an SSID is set.
                    app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    settle();
                    assertFalse("Wi-Fi on, no network", active(targets[4]));
                    shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("HomeAP".getBytes()).build());
                    app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    break;
                case 5: app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); break;
                // The ringing number is 5551234, while case 8's SMS comes from 5554321; each
                // any-number condition must still fire.
                case 6: shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234"); break;
                case 7:
                    Provider.ROWS.get("call_log/calls").add(new Object[] {"5551234"});
                    // notifyChange reaches the observers on the call-log URI; the periodic rounds
                    // in awaitActive also give the rule a check.
                    app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
                    periodic = true;
                    break;
                case 8:
                    Provider.ROWS.get("sms/inbox").add(new Object[] {"5554321"});
                    app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
                    periodic = true;
                    break;
                case 9:
                    long now = System.currentTimeMillis();
                    Provider.ROWS.get("com.android.calendar/instances").add(
                            new Object[] {"Meeting", now - 60000, now + 3600000, "1", null, null, null, 0, 0});
                    app.getContentResolver().notifyChange(Uri.parse("content://com.android.calendar/events"), null);
                    break;
                case 10: shadowOf(phone).setCellLocation(office); break;
                case 11:
                    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
                    fix.setLatitude(51.5);
                    fix.setLongitude(-0.12);
                    fix.setTime(System.currentTimeMillis());
                    shadowOf(locations).simulateLocation(fix);
                    break;
                // Turning Watched on satisfies the profile condition, which activates P12.
                case 12: profiles.toggleProfile(app, null, profiles.getProfileByKey(watched.getName())); break;
                // Index 13, the plugin condition; the receiver registered above answers its check
                // as met.
                default: app.sendBroadcast(new Intent("com.torrovo.profiles.plugin.TRIGGER_CONDITION")
                        .putExtra("plugin_package", PLUGIN));
            }
            // The condition's class name is used only in the failure message.
            awaitActive(conditions[i].getClass().getSimpleName(), targets[i], periodic);
        }

        // the screen rule also started its app and posted its text; the screen coming on deactivates its profile
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.app", "com.example.app.Main"), started.getComponent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notify action's text is read as the ticker of the notification posted under id
        // R.string.iconized.
        assertEquals("Screen is off", shadowOf(nm).getNotification(R.string.iconized).tickerText.toString());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        // Only the screen rule's profile goes off; P4 staying on shows the other rule is not
        // turned off with it.
        assertFalse(active(targets[5]));
        assertTrue(active(targets[4]));
    }

    /** The phone listener follows the rules: calls still reach a call rule after cell updates stop, and none once it goes. */
    @Test
    public void callRuleHearsCallsWhileCellUpdatesComeAndGo() throws Exception {
        Profile calling = profile("Calling");
        Rule callRule = rule(new InCallCondition("<any number>"), calling);
        startService();
        settle();
        // A listener is set and then cleared, and the phone listener the call rule needs must
        // survive both changes.
        service.setCellChangeListener(cell -> { }); // the cells screen opens, then closes
        service.setCellChangeListener(null);
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        awaitActive("call", calling, false);
        // Back to idle, so that the next ringing is a new state change.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        rules.deleteRule(app, callRule);
        settle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // With the call rule deleted, the ringing number must not reach the service's rule state.
        assertNotEquals("5551234", service.ruleState.getCallNumber());
    }

    /** A destroyed service takes no more rule, location or profile changes and stops its periodic check; a new start
     *  listens again. The status notification is on, so the profile listener outlives the rules' flags. */
    @Test
    public void destroyedServiceLeavesTheRulesToTheNextStart() throws Exception {
        RulesManager.getPreferences(app).edit().putBoolean("status_msg_settings", true).commit();
        ServiceController<AutoProfileService> first = Robolectric.buildService(AutoProfileService.class,
                new Intent(app, AutoProfileService.class)).create().startCommand(0, 1);
        settle();
        first.destroy();
        // After destroy, periodicCheck must no longer be queued on ruleCheckHandler.
        assertFalse("periodic check", first.get().ruleCheckHandler.hasCallbacks(first.get().periodicCheck));
        Profile plugged = profile("Plugged"), watched = profile("Watched"), follower = profile("Follower");
        ProfileCondition whileWatched = new ProfileCondition();
        whileWatched.setNames(watched.getName(), watched.title);
        rule(whileWatched, follower);
        rule(new HeadsetCondition(), plugged);
        // Each change below would trigger rule checks in a running service; here the matching
        // profile must stay off.
        send(Intent.ACTION_HEADSET_PLUG, "state", 1);
        settle();
        assertFalse("after a rule change", active(plugged));
        rules.saveLocation(app, new NamedGeoLocation("home", new GeoPoint(51500000, -120000)));
        send(Intent.ACTION_HEADSET_PLUG, "state", 1);
        settle();
        assertFalse("after a location change", active(plugged));
        profiles.toggleProfile(app, null, profiles.getProfileByKey(watched.getName()));
        settle();
        assertFalse("after a profile switch", active(follower));

        // The new start evaluates the stored rules: the headset event activates Plugged, and
        // Watched, left on by the toggle above, now activates Follower as well.
        startService();
        send(Intent.ACTION_HEADSET_PLUG, "state", 1);
        awaitActive("headset", plugged, false);
        assertTrue(active(follower));
    }

    @Test
    public void runningAppRuleFollowsTheAppInFront() throws Exception {
        Profile game = profile("Game");
        RunningAppCondition running = new RunningAppCondition();
        running.setAppAndLabel("com.example.game", "Game"); // as the editor's app picker sets it
        rule(running, game);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The service is built from the intent MainTabActivity started and is only created, with
        // no start command.
        service = Robolectric.buildService(AutoProfileService.class, shadowOf(main).getNextStartedService()).create().get();
        settle();
        // Host.resume reports the component in front; com.example.game's Play activity matches the
        // rule's package, while the mail app's does not.
        Host.resume(new ComponentName("com.example.game", "com.example.game.Play"));
        settle();
        assertTrue(active(game));
        Host.resume(new ComponentName("com.example.mail", "com.example.mail.Inbox"));
        settle();
        assertFalse(active(game));
    }

    /** Refused licence checks turn the app limited: then only the first enabled rule is evaluated. */
    @Test
    public void limitedAppEvaluatesOnlyTheFirstEnabledRule() throws Exception {
        Profile[] targets = {profile("A"), profile("B"), profile("C")};
        for (int i = 0; i < 3; i++) {
            Rule r = rule(new HeadsetCondition(), targets[i]);
            r.setName(targets[i].title);
            // A is disabled and B and C are enabled; all three share the same headset condition.
            r.setEnabled(i > 0);
            rules.saveRule(app, r);
        }
        startService();
        // Each onStart with CHECK_LICENSE and a rising start id counts as a refused check; the
        // loop stops once the gate is limited, after at most 19 tries.
        for (int refused = 1; !LicenseGate.isLimited() && refused < 20; refused++) {
            service.onStart(new Intent(LicenseGate.CHECK_LICENSE), refused);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(LicenseGate.isLimited());

        send(Intent.ACTION_HEADSET_PLUG, "state", 1);
        // B is the first enabled rule. C has the same condition but is not evaluated, so it stays
        // off.
        awaitActive("headset", targets[1], false);
        assertFalse("disabled rule", active(targets[0]));
        assertFalse("second enabled rule", active(targets[2]));
    }
}
