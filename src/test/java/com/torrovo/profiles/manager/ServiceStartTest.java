/*
 * Starts AutoProfileService under Robolectric, either directly or through BootReceiver's boot
 * broadcast, and checks what the service sets up. The @Before method stores one enabled rule and
 * the status-message setting through RulesManager before the service exists. Both tests then idle
 * the main looper so that work the service posted runs before the checks. assertListening serves
 * both start paths: it looks for the service among the GPS status listeners and for any registered
 * receiver of battery-changed broadcasts.
 */
package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.torrovo.profiles.manager.rulesengine.BatteryCondition;
import com.torrovo.profiles.manager.rulesengine.LocationCondition;
import com.torrovo.profiles.manager.rulesengine.NamedGeoLocation;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    private Application app;

    /** A stored location rule with a battery condition and the status notification turned on. */
    @Before
    public void storeRuleAndSettings() {
        app = RuntimeEnvironment.getApplication();
        // This flag turns on the status notification that the first test looks for. commit rather
        // than apply makes the write finish before the service is created.
        RulesManager.getPreferences(app).edit().putBoolean("status_msg_settings", true).commit();
        RulesManager rm = RulesManager.getInstance();
        // The location condition below refers to "home" by name, so the location is saved under
        // that same name first.
        rm.saveLocation(app, new NamedGeoLocation("home", new GeoPoint(51500000, -120000)));
        Rule rule = rm.createRule();
        LocationCondition at = new LocationCondition();
        at.setLocationName("home");
        // The operator joins this condition to the next one, the battery condition.
        // RuleEvaluationTest exercises 2 as "and".
        at.operator = 2;
        rule.addCondition(at);
        rule.addCondition(new BatteryCondition());
        rule.setEnabled(true);
        rm.saveRule(app, rule);
    }

    @Test
    public void onCreateRegistersListenersPostsStatusAndChecksLicence() {
        AutoProfileService service = Robolectric.setupService(AutoProfileService.class);
        // Runs the messages the service posted to the main looper, so the assertions see their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();

        assertListening(service);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(32132));
        boolean licenceAlarm = false;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // ORs over every scheduled alarm. The test passes if any one alarm carries the
        // licence-check action, whatever else is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            licenceAlarm |= LicenseGate.CHECK_LICENSE.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue("refused licence check schedules the next one", licenceAlarm);
    }

    @Test
    public void bootStartsServiceWithAutostart() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // This is the first service start the receiver queued. If it queued none, this is null and
        // the next line fails.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AutoProfileService.class.getName(), start.getComponent().getClassName());
        assertEquals("autostart", start.getAction());

        ServiceController<AutoProfileService> controller = Robolectric.buildService(AutoProfileService.class, start);
        // startCommand(0, 1) passes flags 0 and start id 1, so the autostart intent reaches
        // onStartCommand after onCreate.
        AutoProfileService service = controller.create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertListening(service);
    }

    private void assertListening(AutoProfileService service) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The listener is the service object itself, so the check is by identity with this running
        // instance.
        assertTrue(shadowOf(lm).getGpsStatusListeners().contains(service));
        boolean battery = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            battery |= w.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED);
        }
        assertTrue("battery receiver registered", battery);
    }
}
