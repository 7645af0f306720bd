/*
 * Covers the three location editors that the locations tab's menu opens (cells, Wi-Fi, map) and
 * then shows each saved location at work. A rule whose only condition is that location, with a
 * notify-bar action, is saved, and the device state is moved until the rule fires. Every test
 * shares one running AutoProfileService set up before it. Rule work runs on a thread named
 * SPFRuleActionHandler, so settle joins that thread and notified polls the notification manager
 * instead of asserting at once. Saved locations are read back both through
 * RulesManager.getLocation and as the raw preference string under "loc_" plus the name, which
 * fixes their stored form.
 */
package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.CellCondition;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.LocationCondition;
import com.torrovo.profiles.manager.rulesengine.NamedGeoLocation;
import com.torrovo.profiles.manager.rulesengine.NotifyRuleAction;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.WifiLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The locations tab's three editors (cells, Wi-Fi, map) save a named location; a rule "at" that location, run by
 * the service, then fires (its notify action posts to the notification bar) once the device is there.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsJobTest {
    /**
     * Set again for every test by startService: the application, the rules manager and the running
     * service.
     */
    private Application app;
    private RulesManager rm;
    private AutoProfileService service;

    /** Fresh location store and device state bound to this test's application, then the running service. */
    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        Environment2.getInstance(app);
        rm = RulesManager.getInstance();
        // commit rather than apply writes the threshold synchronously, so it is stored before the
        // service is set up on the next line.
        RulesManager.getPreferences(app).edit().putInt("cells_threshold_settings", 1).commit();
        service = Robolectric.setupService(AutoProfileService.class);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the queued rule check and waits for its rule thread to end: a check that overlaps it is skipped. */
    private static void settle() throws InterruptedException {
        idle();
        // Joins every live thread with that name, waiting at most 5 s each. When none is running
        // the loop does nothing.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("SPFRuleActionHandler".equals(t.getName())) t.join(5000);
    }

    /** The locations tab's options menu item (1 map, 2 cells, 3 Wi-Fi) opens a new location in its editor. */
    private <T extends Activity> T newFromTab(int menuItem, Class<T> editor) {
        // A new tab is built on each call, so the menu click starts exactly one editor and
        // getNextStartedActivity returns it.
        ListLocationsActivity tab = Robolectric.buildActivity(ListLocationsActivity.class).setup().get();
        shadowOf(tab).clickMenuItem(menuItem);
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(editor.getName(), started.getComponent().getClassName());
        // The editor is built from the exact intent the tab started, so any extras the tab adds
        // for a new location reach it.
        T activity = Robolectric.buildActivity(editor, started).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens the editor for an existing location by passing its name under the "location" extra,
     * the same extra the locations tab sends on a tap.
     */
    private <T extends Activity> T open(Class<T> editor, String location) {
        T activity = Robolectric.buildActivity(editor, new Intent(app, editor).putExtra("location", location)).setup().get();
        idle();
        return activity;
    }

    private static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A rule at the location whose notify action posts the text when the rule turns on. */
    private Rule ruleAt(String location, String text) throws InterruptedException {
        // Settling before and after the save means the check that saveRule sets off runs on its
        // own and has finished when the rule is returned, so callers can assert isActive at once.
        settle();
        Rule rule = rm.createRule();
        LocationCondition at = new LocationCondition();
        at.setLocationName(location);
        at.operator = 2;
        rule.addCondition(at);
        NotifyRuleAction notify = new NotifyRuleAction();
        notify.setNotifyBar(true);
        notify.setTextOn(text);
        rule.addAction(notify);
        rule.setEnabled(true);
        rm.saveRule(app, rule);
        settle();
        return rule;
    }

    /** Actions run on the rule thread: wait a little for the notification. */
    private boolean notified(String text) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 times, 50 ms apart, about 5 s in all. Each pass idles the main looper so
        // posts from the rule thread reach the notification manager, then matches on tickerText.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            idle();
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (n.tickerText != null && text.equals(n.tickerText.toString())) return true;
        }
        return false;
    }

    private String lastCellsNotice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cells notices are all posted under the id R.string.cells_scan. Each post replaces
        // the one before, so this reads the latest notice.
        return shadowOf(nm).getNotification(R.string.cells_scan).tickerText.toString();
    }

    private static GsmCellLocation cell(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        // The stored form later shows cell (10, 102) as "c102:10": cid first, then lac.
        cell.setLacAndCid(lac, cid);
        return cell;
    }

    @Test
    public void cellLocationFromCurrentCellWithAutoSave() throws Exception {
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        CellsLocationActivity screen = newFromTab(2, CellsLocationActivity.class);

        // The bound screen makes the service listen to cells: the current cell shows, marked as current.
        shadowOf(phone).setCellLocation(cell(10, 101));
        ListView list = screen.getListView();
        assertEquals(1, list.getAdapter().getCount());
        TextView summary = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.summary);
        assertTrue(summary.getText().toString().endsWith(app.getString(R.string.current_cell)));

        // Save as "Office" with auto-save: the cell is stored and the session announced.
        shadowOf(screen).clickMenuItem(R.id.save_as_cells);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The nickname field belongs to the dialog's own view tree, so it is found through the
        // dialog window's decor view.
        setText(dialog.getWindow().getDecorView(), R.id.cellsnickname_edit, "Office");
        ((CheckBox) dialog.findViewById(R.id.register_cells)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // One cell is stored: the one current when Office was saved.
        assertEquals(1, ((CellCondition) rm.getLocation("Office")).getCellIds().size());
        assertTrue(lastCellsNotice().endsWith("Office"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.autosave_panel).getVisibility());

        // A new cell is saved to the location automatically, with its notification.
        shadowOf(phone).setCellLocation(cell(10, 102));
        // With auto-save on, cell 102 joins Office as soon as the phone reports it, giving two
        // ids.
        assertEquals(2, ((CellCondition) rm.getLocation("Office")).getCellIds().size());
        assertEquals(app.getString(R.string.saved_new_cell, "Office"), lastCellsNotice());

        // Delete the first cell (context item 1) and save; cancel the auto-save.
        screen.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        screen.findViewById(R.id.save).performClick();
        screen.findViewById(R.id.autosave_cancel).performClick();
        // Removing row 0 and saving leaves only cell 102 (lac 10), stored as "c102:10".
        assertEquals("c102:10", RulesManager.getPreferences(app).getString("loc_Office", null));
        assertEquals(View.GONE, screen.findViewById(R.id.autosave_panel).getVisibility());
        // The finishing notice is formatted with the name and two counts, both 1 here.
        assertEquals(app.getString(R.string.finished_autosave_cells, "Office", 1, 1), lastCellsNotice());

        // A rule at "Office" holds only in the saved cell.
        shadowOf(phone).setCellLocation(cell(10, 103));
        assertFalse(ruleAt("Office", "in the office").isActive());
        assertEquals(1, ((CellCondition) rm.getLocation("Office")).getCellIds().size());
        shadowOf(phone).setCellLocation(cell(10, 102));
        // Moving back to the saved cell 102 lets the service's next check turn the rule on, which
        // posts the notify text.
        assertTrue(notified("in the office"));
    }

    @Test
    public void wifiLocationPickedTypedRenamed() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // Configured SSIDs carry quotes, and the picker list must show the name without them.
        home.SSID = "\"HomeAP\"";
        wifi.addNetwork(home);

        // Pick a configured network.
        WifiLocationsActivity picker = newFromTab(3, WifiLocationsActivity.class);
        ListView networks = (ListView) picker.findViewById(R.id.list);
        // The only configured network is row 0.
        assertEquals("HomeAP", networks.getItemAtPosition(0));
        networks.performItemClick(null, 0, 0);
        setText(picker.getWindow().getDecorView(), R.id.location_name_edit, "Home");
        picker.findViewById(R.id.ok).performClick();
        assertTrue(picker.isFinishing());
        // A picked network is stored as "w" followed by the SSID, under "loc_" plus the location
        // name.
        assertEquals("wHomeAP", RulesManager.getPreferences(app).getString("loc_Home", null));

        // Type one; without a name of the network nothing is saved and the editor stays.
        WifiLocationsActivity typed = newFromTab(3, WifiLocationsActivity.class);
        ((Spinner) typed.findViewById(R.id.select_input_method)).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, typed.findViewById(R.id.wifi_ap_name).getVisibility());
        setText(typed.getWindow().getDecorView(), R.id.location_name_edit, "Cafe");
        typed.findViewById(R.id.ok).performClick();
        // With a location name but no network name, OK neither finishes the editor nor stores
        // anything.
        assertFalse(typed.isFinishing());
        assertNull(rm.getLocation("Cafe"));
        setText(typed.getWindow().getDecorView(), R.id.wifi_ap_name, "CafeAP");
        typed.findViewById(R.id.ok).performClick();
        assertEquals("CafeAP", ((WifiLocation) rm.getLocation("Cafe")).getSsid());

        // Rename: the old name is gone, the network stays.
        WifiLocationsActivity edit = open(WifiLocationsActivity.class, "Home");
        assertEquals("HomeAP", ((EditText) edit.findViewById(R.id.wifi_ap_name)).getText().toString());
        setText(edit.getWindow().getDecorView(), R.id.location_name_edit, "House");
        edit.findViewById(R.id.ok).performClick();
        // Saving under a new name removes the "loc_Home" entry, so the rename leaves no second
        // copy.
        assertNull(RulesManager.getPreferences(app).getString("loc_Home", null));
        assertEquals("HomeAP", ((WifiLocation) rm.getLocation("House")).getSsid());

        // A rule at "House" holds once a scan sees that network.
        Rule atHouse = ruleAt("House", "at the house");
        ScanResult seen = new ScanResult();
        seen.SSID = "CafeAP";
        shadowOf(wifi).setScanResults(Arrays.asList(seen));
        // The network-state broadcast leads to a check. With only CafeAP in the scan results, the
        // House rule must stay off.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        settle();
        assertFalse(atHouse.isActive());
        seen = new ScanResult();
        seen.SSID = "HomeAP";
        shadowOf(wifi).setScanResults(Arrays.asList(seen));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // No settle here: notified keeps idling and polling while the check runs on the rule
        // thread.
        assertTrue(notified("at the house"));
    }

    private static Location fix(double lat, double lon) {
        // A network-provider fix with 20 m accuracy, stamped with both wall-clock and
        // elapsed-realtime times.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A fix the given metres east of the point. */
    private static Location east(Location from, double metres) {
        // One degree of longitude spans about 111320 m times the cosine of the latitude. At 48.1°
        // that is 111320 × 0.668 ≈ 74340 m, so 400 m east adds about 0.00538°.
        return fix(from.getLatitude(), from.getLongitude() + metres / (111320 * Math.cos(Math.toRadians(from.getLatitude()))));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void mapLocationTappedResizedSaved() throws Exception {
        LatLonLocationActivity screen = newFromTab(1, LatLonLocationActivity.class);
        MapView map = (MapView) screen.findViewById(R.id.mapview);

        // Save waits for a point. The first fix centres the map; a tap on the centre sets the point.
        Menu menu = new RoboMenu(screen);
        // The same menu object is read before and after the tap, so the screen has to change its
        // items' enabled state itself, not only when the menu is rebuilt.
        screen.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.save_as_geo).isEnabled());
        Location here = fix(48.1, 11.5);
        // The first fix centres the map on (48.1, 11.5), so the view's centre pixel stands for
        // that point.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_UP, x, y);
        assertNotNull(screen.getSelectedPoint());
        assertTrue(menu.findItem(R.id.save_as_geo).isEnabled());
        // In E6 units 48.1° is 48100000 and 11.5° is 11500000. The tolerance of 2000 is 0.002°,
        // which allows for pixel rounding.
        assertEquals(48100000, screen.getSelectedPoint().getLatitudeE6(), 2000);
        assertEquals(11500000, screen.getSelectedPoint().getLongitudeE6(), 2000);

        // Dragging the circle's edge from 200 m out to 300 m sets the radius.
        float edge = (float) (map.getProjection().metersToEquatorPixels(200) / Math.cos(Math.toRadians(48.1)));
        touch(map, MotionEvent.ACTION_DOWN, x + edge, y);
        touch(map, MotionEvent.ACTION_MOVE, x + edge * 1.5f, y);
        touch(map, MotionEvent.ACTION_UP, x + edge * 1.5f, y);

        // Save as "Park".
        shadowOf(screen).clickMenuItem(R.id.save_as_geo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        setText(dialog.getWindow().getDecorView(), R.id.cellsnickname_edit, "Park");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        NamedGeoLocation park = (NamedGeoLocation) rm.getLocation("Park");
        // The radius is checked to within 10 m because the drag reaches it through pixel
        // conversions.
        assertEquals(300, park.radius, 10);

        // A rule at "Park": a fix 400 m away is outside, one 250 m away inside the dragged circle.
        LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // The offsets start from the saved centre rather than from the first fix, so they are
        // exact distances from the middle of the circle.
        Location centre = park.getLocation();
        // At 400 m the fix is outside the 300 m circle. At 250 m it is inside, but it would be
        // outside the starting 200 m, so the notification shows that the dragged radius was saved.
        shadowOf(lm).simulateLocation(east(centre, 400));
        assertFalse(ruleAt("Park", "in the park").isActive());
        shadowOf(lm).simulateLocation(east(centre, 250));
        assertTrue(notified("in the park"));
    }
}
