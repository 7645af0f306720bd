/*
 * Keeps the Android system listeners that the current rules need registered, and schedules the
 * rule checks. The bit set activeRules mirrors which of ruleFlags' rules have a listener
 * registered. For each flag, updateListeners registers the listener and sets the bit when the rule
 * exists, or unregisters it, clears the bit and resets the matching ruleState value when the rule
 * is gone. Location, phone, broadcast and profile callbacks write into ruleState and ask
 * ruleCheckHandler for an update. checkActiveRules arms an AlarmManager alarm at the earliest
 * deadline; the alarm restarts this service with action "rulecheck", which onStart handles.
 * onCreate must run first, because it creates the managers and ruleFlags that every other method
 * reads.
 */
package com.torrovo.profiles.manager;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IActivityWatcher;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.RemoteViews;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.util.ListJoiner;
import com.torrovo.profiles.util.PackageInfoHelper;
import com.torrovo.profiles.manager.calendar.CalendarManager;
import com.torrovo.profiles.manager.calendar.CalendarProvider;
import com.torrovo.profiles.manager.rulesengine.BatteryCondition;
import com.torrovo.profiles.manager.rulesengine.CallLogRuleCache;
import com.torrovo.profiles.manager.rulesengine.CellGroup;
import com.torrovo.profiles.manager.rulesengine.ContextListener;
import com.torrovo.profiles.manager.rulesengine.DockCondition;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.HeadsetCondition;
import com.torrovo.profiles.manager.rulesengine.PairedBTCondition;
import com.torrovo.profiles.manager.rulesengine.RuleManager;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.ScreenCondition;
import com.torrovo.profiles.manager.rulesengine.SmsRuleMonitor;
import com.torrovo.profiles.plugin.PluginManager;
import com.torrovo.profiles.profile.ActivateProfileActivity;
import com.torrovo.profiles.profile.ProfileManager;
import com.torrovo.profiles.profile.ProfileSelectionListener;
import com.torrovo.profiles.profile.ProfileStorage;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

/**
 * Central Service for Autoprofile which keeps the listeners needed by the
 * current rules registered and schedules the rule checks.
 */
public class AutoProfileService extends android.app.Service implements LocationListener, GpsStatus.Listener, ContextListener, ProfileSelectionListener {
    /**
     * Shared id of the ongoing status notification, so each notify replaces the previous one and
     * cancel removes it.
     */
    private final static int NOTIFICATION_STATUS = 32132;

    // bit set of the rule types whose listeners are currently registered
    private long activeRules;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Reset to null, together with ruleState's cell, when cell updates stop outside airplane mode.
     */
    private GsmCellLocation lastCellLocation;
    private LocationManager locationManager;
    private NotificationManager notificationManager;
    private KeyguardController keyguardController;
    private ProfileManager profileManager;
    private LicenseGate serviceIntentHandler;
    /**
     * Absolute time in ms of an early rule check. Long.MAX_VALUE means none is pending, so it
     * drops out of the minimum taken in checkActiveRules.
     */
    long nextRuleCheck = Long.MAX_VALUE;
    /**
     * Absolute time in ms of the next calendar check. It is 0 right after the calendar observers
     * are registered, an hour ahead after scheduleRefresh, and Long.MAX_VALUE while no calendar
     * rule exists.
     */
    long nextCalendarCheck = Long.MAX_VALUE;
    /**
     * Non-null only while an AutoSave session runs. During that time it keeps cell-location
     * updates on, even without a cell rule, and its expiry time takes part in the alarm deadline.
     */
    AutoSaveHelper autoSaveSession;
    /**
     * Reference counted (set in onCreate), so each acquire must be matched by a release before the
     * CPU may sleep.
     */
    PowerManager.WakeLock wakeLock;
    ActivityManager activityManager;
    private int lastNotificationCount;
    /**
     * The three reflection handles are filled in onCreate and stay null if that lookup throws.
     */
    private Object activityManagerNative;
    private Method registerWatcherMethod;
    private Method unregisterWatcherMethod;
    PluginManager pluginRegistry;

    /**
     * Registered only while the rule for flag 8 exists, on the people content URI and its
     * descendants.
     */
    private ContentObserver contactsObserver = new ContactsObserver(this, new Handler());
    private ContentObserver settingsObserver = new ProfileSettingsObserver(this, new Handler());
    /**
     * One observer instance is registered on every enabled calendar provider's events URI, so a
     * single unregister call removes all of them.
     */
    private ContentObserver calendarObserver = new ProfileSettingsObserver(this, new Handler());
    private final IBinder binder = new ServiceBinder(this);
    RuleManager ruleFlags;
    Environment2 ruleState;
    RulesManager rulesEngine;
    /**
     * Receives the update requests that the listeners make, and runs the rule checks and the
     * watchdog.
     */
    ServiceHandler ruleCheckHandler = new ServiceHandler(this);
    /**
     * Posted once in onCreate when the configured check period is at least 30 s, and removed in
     * onDestroy.
     */
    Runnable periodicCheck = new AutoProfileRuleCheckTask(this);
    private IActivityWatcher.Stub activityWatcher = new AutoProfileActivityWatcher(this);
    private final BroadcastReceiver bluetoothReceiver = new BluetoothStateReceiver(this);
    private BroadcastReceiver packageReceiver = new PackageReceiver(this);
    private BroadcastReceiver pluginTriggerReceiver = new PluginTriggerReceiver(this);
    private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
    private BroadcastReceiver batteryReceiver = new BatteryStatusReceiver(this);
    private BroadcastReceiver dockReceiver = new DockEventReceiver(this);
    private BroadcastReceiver headsetReceiver = new HeadsetPlugReceiver(this);
    private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);
    private BroadcastReceiver airplaneModeReceiver = new AirplaneModeReceiver(this);
    /**
     * While non-null, it keeps cell-location updates on and receives the current cell at once in
     * setCellChangeListener.
     */
    CellChangeListener cellChangeListener;

    /**
     * Returns the time that the AutoSave session is
     * currently scheduled to finish.
     *
     * @return The expiry time in ms; 0 if no AutoSave session is running
     */
    public final long getAutoSaveDeadline() {
        // A running session reports its expiryTime, which checkActiveRules also uses as a
        // deadline.
        return autoSaveSession != null ?
                autoSaveSession.expiryTime :
                0;
    }

    /**
     * In airplane mode the location listener is removed but the last location and the airplane
     * mode receiver are kept. They are dropped only when no location rule remains.
     */
    void updateLocationUpdates(final boolean airplaneMode) {
        // Flag 1 is the location rule. Updates run only while that rule exists and airplane mode
        // is off; the else branch handles both the rule being gone and airplane mode.
        if (ruleFlags.hasRule(1L) && !airplaneMode) {
            if (!isEnabled(1L)) {
                // Network provider only, with at most one update per locationUpdatePeriodMillis
                // and a minimum move of 500 m.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        Environment2.locationUpdatePeriodMillis,
                        500,
                        this);
                locationManager.addGpsStatusListener(this);
                registerReceiver(airplaneModeReceiver, new IntentFilter("android.intent.action.AIRPLANE_MODE"));
                // Seeds the rule state with the last network fix, which may be null, so location
                // rules can be evaluated before the first update arrives.
                ruleState.setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                this.enableFlag(1L);
            }
        } else if (isEnabled(1L)) {
            if (Environment2.debugLogging && airplaneMode) ProfileStorage.logDebug("Unsubscribing from Location updates to avoid battery drain");
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
            if (!airplaneMode) {
                ruleState.setLocation((Location) null);
                unregisterReceiver(airplaneModeReceiver);
            }
            disableFlag(1L);
        }
    }

    /**
     * Callers pass the current airplane mode state. When it is true and cell updates stop, the
     * last cell is kept so it is still known once airplane mode ends.
     */
    void updatePhoneListener(final boolean onlyOnAirplaneMode) {
        // Cell updates (flag 2) are needed for a cell rule, an attached CellChangeListener or a
        // running AutoSave session, and never while airplane mode is on.
        boolean needsCellUpdates = !isAirplaneModeOn() && (ruleFlags.hasRule(2L) || cellChangeListener != null || autoSaveSession != null);
        // events to stop listening to
        int stopEvents = 0;
        // events to start listening to
        int startEvents = 0;
        if (needsCellUpdates) {
            if (!isEnabled(2L)) {
                enableFlag(2L);
                startEvents = PhoneStateListener.LISTEN_CELL_LOCATION;
            }
        } else if (isEnabled(2L)) {
            disableFlag(2L);
            stopEvents = PhoneStateListener.LISTEN_CELL_LOCATION;
            if (!onlyOnAirplaneMode) {
                lastCellLocation = null;
                ruleState.resetCell();
            }
        }

        if (ruleFlags.hasRule(8L)) {
            if (!isEnabled(8L)) {
                Uri pUri = Uri.parse("content://contacts/people");
                // The contacts observer belongs to the call rule (flag 8) and is registered and
                // unregistered together with the call-state events.
                getContentResolver().registerContentObserver(pUri, true, contactsObserver);
                enableFlag(8L);
                startEvents = startEvents | PhoneStateListener.LISTEN_CALL_STATE;
            }
        } else if (isEnabled(8L)) {
            getContentResolver().unregisterContentObserver(contactsObserver);
            disableFlag(8L);
            stopEvents = stopEvents | PhoneStateListener.LISTEN_CALL_STATE;
            // Clears the stored caller number so a call rule cannot match a stale call once
            // listening stops.
            ruleState.setCallNumber("");
        }
        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // LISTEN_NONE stops every event on the old listener. The listener is then dropped, and a
        // new one is created for every event still needed, those being started included.
        if (stopEvents > 0 || (startEvents > 0 && phoneStateListener != null)) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            // Example: cell updates are already on and a call rule is added, so startEvents is
            // LISTEN_CALL_STATE and a listener exists. The old listener is silenced, and
            // startEvents becomes LISTEN_CELL_LOCATION | LISTEN_CALL_STATE for the new listener.
            startEvents = (isEnabled(2L) ? PhoneStateListener.LISTEN_CELL_LOCATION : 0)
                    | (isEnabled(8L) ? PhoneStateListener.LISTEN_CALL_STATE : 0);
        }
        if (startEvents > 0) {
            phoneStateListener = new AutoProfilePhoneStateListener(this);
            telephonyManager.listen(phoneStateListener, startEvents);
            // Requests an immediate cell fix so the rules need not wait for the first natural cell
            // change.
            if ((startEvents & PhoneStateListener.LISTEN_CELL_LOCATION) > 0) {
                CellLocation.requestLocationUpdate();
            }
        }
    }

    /**
     * True if any bit of the mask is set in activeRules. Every flag used here is a single positive
     * bit, so a result above 0 means that bit is set.
     */
    private boolean isEnabled(final long flag) {
        return (activeRules & flag) > 0;
    }

    /**
     * Synchronized so that the check of a bit and its change cannot interleave between callers,
     * which would register a receiver twice or unregister one that is gone. Each rule follows the
     * same pattern: register and set the bit if the rule exists and the bit is clear, or
     * unregister, clear the bit and reset the state if the rule is gone and the bit is set.
     */
    private synchronized void updateListeners() {
        updateLocationUpdates(isAirplaneModeOn());
        updatePhoneListener(isAirplaneModeOn());
        if (ruleFlags.hasRule(16L)) {
            if (!isEnabled(16L)) {
                // Only providers enabled at this moment are observed; others are picked up only
                // after the calendar flag is cleared and set again.
                Collection<CalendarProvider> providers = CalendarManager.getInstance(this).getEnabledProviders();
                for (CalendarProvider provider : providers) {
                    getContentResolver().registerContentObserver(
                            Uri.parse(provider.getEventsUri()), true, calendarObserver);
                }
                this.enableFlag(16L);
                // A value of 0 puts the calendar deadline in the past, so the next
                // checkActiveRules computes a delay of zero or less and the alarm fires at once.
                this.nextCalendarCheck = 0;
            }
        } else if (isEnabled(16L)) {
            getContentResolver().unregisterContentObserver(calendarObserver);
            getContentResolver().unregisterContentObserver(settingsObserver);
            disableFlag(16L);
            // Long.MAX_VALUE removes the calendar deadline from the minimum in
            // checkActiveRules.
            this.nextCalendarCheck = Long.MAX_VALUE;
        }

        // toggleReceiver returns false only when the battery rule is absent. The stored battery
        // state is then reset so stale readings are not evaluated.
        if (!toggleReceiver(32L, this.batteryReceiver, BatteryCondition.BATTERY_ACTIONS)) {
            this.ruleState.updateBatteryState(0, 100);
        }

        if (ruleFlags.hasRule(4L)) {
            if (!isEnabled(4L)) {
                IntentFilter i = new IntentFilter();
                i.addAction("android.net.wifi.STATE_CHANGE");
                i.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                registerReceiver(wifiReceiver, i);
                this.enableFlag(4L);
            }
        } else if (isEnabled(4L)) {
            unregisterReceiver(this.wifiReceiver);
            this.disableFlag(4L);
            // Drops the remembered networks so a Wi-Fi rule added later starts from broadcasts it
            // actually receives.
            this.ruleState.clearWifiSsids();
        }

        if (ruleFlags.hasRule(512L)) {
            if (!isEnabled(512L)) {
                // The call-log cache and the SMS monitor are singletons; reset is their
                // counterpart to register when the rule goes away.
                CallLogRuleCache.getInstance().register(this);
                this.enableFlag(512L);
            }
        } else if (isEnabled(512L)) {
            CallLogRuleCache.getInstance().reset();
            this.disableFlag(512L);
        }

        if (ruleFlags.hasRule(8192L)) {
            if (!isEnabled(8192L)) {
                SmsRuleMonitor.getInstance().register(this);
                this.enableFlag(8192L);
            }
        } else if (isEnabled(8192L)) {
            SmsRuleMonitor.getInstance().reset();
            this.disableFlag(8192L);
        }

        // The headset, dock and Bluetooth states are reset whenever their rule is absent, even if
        // no receiver had been registered.
        if (!toggleReceiver(256L, this.headsetReceiver, HeadsetCondition.headsetActions)) {
            ruleState.setHeadsetPlugged(false);
        }

        if (!toggleReceiver(1024L, this.dockReceiver, DockCondition.dockIntentActions)) {
            this.ruleState.setDockState(0);
        }

        if (!toggleReceiver(2048L, this.bluetoothReceiver, PairedBTCondition.DEFAULT_DEVICES)) {
            this.ruleState.clearBtDevices();
        }

        updateProfileListener();

        // The screen receiver has no state to reset, so the return value is ignored.
        toggleReceiver(65536L, this.screenReceiver, ScreenCondition.screenIntentActions);

        if (ruleFlags.hasRule(131072L)) {
            if (!isEnabled(131072L)) {
                if (Environment2.debugLogging) {
                    ProfileStorage.logDebug("registering receiver for " + RuleManager.firstFlagName(131072L));
                }
                //monitor broadcast for package installation
                IntentFilter i = new IntentFilter();
                i.addAction("android.intent.action.PACKAGE_ADDED");
                i.addAction("android.intent.action.PACKAGE_CHANGED");
                i.addAction("android.intent.action.PACKAGE_REPLACED");
                i.addDataScheme("package");
                // Both the package and plugin trigger receivers hang on flag 131072 and are
                // registered and unregistered as a pair.
                registerReceiver(packageReceiver, i);
                registerReceiver(pluginTriggerReceiver, new IntentFilter("com.torrovo.profiles.plugin.TRIGGER_CONDITION"));
                this.enableFlag(131072L);
            }
        } else if (isEnabled(131072L)) {
            if (Environment2.debugLogging) {
                ProfileStorage.logDebug("unregistering receiver for " + RuleManager.firstFlagName(131072L));
            }
            unregisterReceiver(pluginTriggerReceiver);
            unregisterReceiver(packageReceiver);
            this.disableFlag(131072L);
        }

        // The activity watcher is registered through the reflected methods from onCreate.
        if (activityWatcher != null){
            try {
                if (ruleFlags.hasRule(262144L)) {
                    if (!isEnabled(262144L)) {
                        if (Environment2.debugLogging) {
                            ProfileStorage.logDebug("registering receiver for " + RuleManager.firstFlagName(
                                    262144L));
                        }
                        registerWatcherMethod.invoke(activityManagerNative, activityWatcher);
                        this.enableFlag(262144L);
                    }
                } else if (isEnabled(262144L)) {
                    if (Environment2.debugLogging) {
                        ProfileStorage.logDebug("unregistering receiver for " + RuleManager.firstFlagName(
                                262144L));
                    }
                    unregisterWatcherMethod.invoke(activityManagerNative, activityWatcher);
                    this.disableFlag(262144L);
                }
            } catch (Exception e){
                if (Environment2.debugLogging) ProfileStorage.logDebug("unsuccessful due: " +e.toString());
            }
        }
    }

    /**
     * Reads the global airplane mode setting, where 1 means on. A missing setting gives the
     * default 0, and any exception gives false.
     */
    private boolean isAirplaneModeOn()
    {
        boolean mode = false;
        try
        {
            mode = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON,
                    0) == 1;
        }
        catch (Throwable t){
            if (Environment2.debugLogging) ProfileStorage.logException("Can not resolve if airplane mode is on", t);
        }
        return mode;
    }

    /**
     * The profile listener (flag 32768) serves two needs, so it is removed only when neither the
     * profile rule nor the status notification needs it.
     */
    private void updateProfileListener() {
        // Profile changes are also needed while statusNotificationEnabled is set, because onProfileSelected then
        // updates the status notification.
        if (ruleFlags.hasRule(32768L) || Environment2.statusNotificationEnabled) {
            if (!isEnabled(32768L)) {
                this.profileManager.addListener(this);
                this.enableFlag(32768L);
            }
        } else if (isEnabled(32768L)) {
            this.profileManager.removeListener(this);
            this.disableFlag(32768L);
        }
    }

    /**
     * Called from onCreate after ruleFlags has been loaded, which is required because
     * updateListeners reads it.
     */
    protected final void refreshListeners(){
        if (Environment2.debugLogging) ProfileStorage.logDebug("re-freshing listeners");
        this.updateListeners();
        // Drops any stale early check; the next checkActiveRules sets it again from the
        // rules.
        this.nextRuleCheck = Long.MAX_VALUE;
    }

    private void enableFlag(final long ruleFlag) {
        activeRules = activeRules | ruleFlag;
    }

    /**
     * Returns true whenever the rule exists, whether it was just registered or already was, and
     * false otherwise. One receiver is registered once per action; example: two actions give two
     * registrations, and the single unregisterReceiver removes both.
     */
    private boolean toggleReceiver(final long ruleFlag, BroadcastReceiver receiver, String[] actions) {
        boolean returnValue = false;
        if (ruleFlags.hasRule(ruleFlag)) {
            if (!isEnabled(ruleFlag)) {
                if (Environment2.debugLogging) {
                    ProfileStorage.logDebug("registering receiver for " + RuleManager.firstFlagName(ruleFlag));
                }
                // The bit is set before the loop, so an exception during registration would still
                // leave it set.
                enableFlag(ruleFlag);
                for (String action : actions) {
                    registerReceiver(receiver, new IntentFilter(action));
                }
            }
            returnValue = true;
        } else {
            if (isEnabled(ruleFlag)) {
                if (Environment2.debugLogging) {
                    ProfileStorage.logDebug("unregistering receiver for " + RuleManager.firstFlagName(ruleFlag));
                }
                unregisterReceiver(receiver);
                disableFlag(ruleFlag);
            }
        }
        return returnValue;
    }

    /**
     * Clears only the given bits and keeps all the others.
     */
    private void disableFlag(final long ruleFlag) {
        if (Environment2.debugLogging) {
            ProfileStorage.logDebug("Unsubscribing from: " + RuleManager.flagsToString(ruleFlag));
        }
        this.activeRules = this.activeRules & ~ruleFlag;

    }

    /**
     * Sets the rule check alarm to the earliest of the pending deadlines.
     */
    void checkActiveRules(final boolean wakeupTimeInPast) {
        // getDurationMillis is used as an absolute time: it is compared with now and subtracted
        // from it.
        long now = System.currentTimeMillis();
        long nextEventTime = ruleFlags.getDurationMillis();
        // check again five minutes ahead of the next rule event
        long earlyCheck = nextEventTime - 300000L;
        if (earlyCheck > now) {
            this.nextRuleCheck = earlyCheck;
        }
        Environment2.nextRuleCheckTime = nextEventTime;
        long delay = Math.min(nextEventTime,
                Math.min(this.nextCalendarCheck,
                Math.min(this.nextRuleCheck,
                autoSaveSession != null && autoSaveSession.expiryTime >= now ? autoSaveSession.expiryTime : Long.MAX_VALUE)))
                - now;
        // wakeupTimeInPast comes from the previous alarm's extra, which is true when that delay
        // was zero or less. A second non-positive delay in a row is replaced by 60 s, so the alarm
        // cannot fire back to back.
        if (wakeupTimeInPast && delay <= 0) {
            if (Environment2.debugLogging) {
                ProfileStorage.logDebug("Unsafe situation detected: next wakeup time set to the past twice!");
            }
            delay = 60000L;
        }
        // An alarm with the same action replaces the pending one, so only the latest deadline is
        // kept.
        scheduleAlarm("rulecheck", delay);
    }

    /**
     * Pushes the calendar check one hour ahead. The calendar is reloaded and a check requested
     * only while a calendar rule exists.
     */
    final void scheduleRefresh() {
        nextCalendarCheck = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR;
        if (ruleFlags.hasRule(16L)) {
            rulesEngine.reloadCalendar(this);
            ruleCheckHandler.scheduleUpdate(false);
        }
    }

    /**
     * Resets the counter so the next updateStatusNotification treats the notification as new.
     */
    private void clearStatusNotification() {
        lastNotificationCount = 0;
        notificationManager.cancel(NOTIFICATION_STATUS);
    }

    private void updateStatusNotification() {
        int icon = R.drawable.icon_small_bw;
        // The ongoing notification is shown only while statusNotificationEnabled is set.
        if (Environment2.statusNotificationEnabled) {
            boolean hasActive = profileManager.hasActiveProfiles();
            // With the counter on and no active profiles, the old notification is removed first
            // and posted again below with number 0.
            if (!hasActive && Environment2.statusCounterEnabled) {
                notificationManager.cancel(NOTIFICATION_STATUS);
            }
            Notification n = new Notification();
            Intent i = new Intent(this, ActivateProfileActivity.class);
            i.setAction("com.torrovo.profiles.profile.SELECT");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            n.contentIntent = PendingIntent.getActivity(this, 0, i, 0);
            n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            String packageName = getPackageName();
            int layout;
            // Layout choice: API below 8 uses the old layout. Colour "0" uses the 2.3 layout, or
            // the light one on one firmware brand; "2" uses dark; any other value uses light.
            if (Environment2.sdkVersion < 8) {
                layout = R.layout.status_notification;
            } else {
                if (Environment2.statusNotificationColor.equals("0")) {
                    if (!"SAMSUNG".equals(Environment2.firmwareBrand)) {
                        layout = R.layout.status_notification_2_3;
                    } else {
                        layout = R.layout.status_notification_light;
                    }
                } else if (Environment2.statusNotificationColor.equals("2")) {
                    layout = R.layout.status_notification_dark;
                } else {
                    layout = R.layout.status_notification_light;
                }
            }
            RemoteViews contentView = new RemoteViews(packageName, layout);
            if (hasActive) {
                List activeProfiles = profileManager.getSortedActive();
                // Because of short-circuiting, n.number is set only when the counter is enabled.
                // The cancel happens only on the change from no count to one active profile, so
                // the notification is posted again rather than updated.
                if (Environment2.statusCounterEnabled && (n.number = activeProfiles.size()) == 1 && lastNotificationCount <= 0) {
                    notificationManager.cancel(NOTIFICATION_STATUS);
                }
                int[] colors = ProfileStorage.lastColors(activeProfiles);
                // With no colours, the LED image and the text keep the layout's defaults.
                if (colors.length > 0) {
                    Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.widget_on)).getBitmap();
                    Bitmap colored = ProfileStorage.applyColorStripes(b, colors);
                    contentView.setImageViewBitmap(R.id.led, colored);
                    contentView.setTextViewText(R.id.text, ListJoiner.join(activeProfiles, ", "));
                }
            } else {
                contentView.setImageViewResource(R.id.led, R.drawable.widget_on);
                contentView.setTextViewText(R.id.text, getText(R.string.ongoing_note_no_profiles_active));
                if (Environment2.statusCounterEnabled) {
                    n.number = 0;
                }
            }
            // Without the counter, API 9 and above get a placeholder icon and the earliest
            // possible time; older APIs get icon -1 and the latest possible time.
            if (Environment2.sdkVersion >= 9) {
                n.icon = Environment2.statusCounterEnabled ? icon : R.drawable.ic_placeholder;
                n.when = Environment2.statusCounterEnabled ? System.currentTimeMillis() : Long.MIN_VALUE;
            } else {
                n.icon = Environment2.statusCounterEnabled ? icon : -1;
                n.when = Environment2.statusCounterEnabled ? System.currentTimeMillis() : Long.MAX_VALUE;
            }

            n.contentView = contentView;
            notificationManager.notify(NOTIFICATION_STATUS, n);
            // Remembered so the next update can tell when the count rises from zero.
            lastNotificationCount = n.number;
        }
    }

    /**
     * Uses the elapsed-realtime clock with wakeup, so wall-clock changes do not move the alarm and
     * a sleeping device is woken. Equal intents give the same PendingIntent under
     * FLAG_UPDATE_CURRENT, so AlarmManager replaces that action's previous alarm. A delay of zero
     * or less fires at once and sets the past flag.
     */
    public final void scheduleAlarm(String action, long delay) {
        long triggerTime = SystemClock.elapsedRealtime() + delay;
        Intent i = new Intent();
        i.setClass(this, this.getClass());
        i.setAction(action);
        i.putExtra("is_wakeup_time_in_past", delay <= 0);
        PendingIntent pi = PendingIntent.getService(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
    }

    /**
     * Starts the session, announces it, and turns on cell-location updates, which the session
     * requires.
     */
    public final void enableAutoSave(final String name, final CellGroup group) {
        autoSaveSession = new AutoSaveHelper(this, name, group);
        showNotification(getString(R.string.autosave_new_cells)+' '+name);
        this.updatePhoneListener(isAirplaneModeOn());
    }

    /**
     * Uses R.string.cells_scan as the notification id, so each caption replaces the last. Tapping
     * it opens the main tabs on "tab3" and dismisses it.
     */
    void showNotification(final String caption) {
        Notification n = new Notification(android.R.drawable.stat_notify_sync, caption, System.currentTimeMillis());
        Intent intent = new Intent(this, MainTabActivity.class);
        intent.putExtra("goto_tab", "tab3");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        n.setLatestEventInfo(this, getString(R.string.app_name), caption, contentIntent);
        n.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(R.string.cells_scan, n);
    }

    /**
     * Returns "none" when no session runs.
     */
    public final String getAutoSaveName() {
        return autoSaveSession != null ?
                autoSaveSession.getName() :
                "none";
    }

    /**
     * Finishes the session before dropping it. updatePhoneListener then stops cell updates if
     * nothing else needs them.
     */
    public final void stopAutoSave() {
        if (autoSaveSession != null) {
            autoSaveSession.notifyFinished();
        }
        autoSaveSession = null;
        this.updatePhoneListener(isAirplaneModeOn());
    }

    /**
     * A non-null listener gets the current cell at once; null detaches it. The phone listener is
     * then updated to match.
     */
    public final void setCellChangeListener(CellChangeListener cellChangeListener) {
        this.cellChangeListener = cellChangeListener;
        if (this.cellChangeListener != null) {
            cellChangeListener.onCellChanged(ruleState.getCell());
        }
        this.updatePhoneListener(isAirplaneModeOn());
    }

    /**
     * Rules changed: the flags are recomputed first so updateListeners sees the new set, and a
     * check is skipped if the handler is already busy.
     */
    @Override
    public final void onContextChanged(final Context autoProfileContext) {
        ruleFlags.refreshFlags();
        updateListeners();
        if (!ruleCheckHandler.isBusy()) {
            ruleCheckHandler.scheduleUpdate(false);
        }
    }

    @Override
    public final void onProfileSelected(final ProfileManager manager, final int eventType) {
        // Only events with bit 1 set are handled.
        if ((eventType & 1) > 0) {
            updateStatusNotification();
            if (ruleFlags.hasRule(32768L)) {
                ruleCheckHandler.scheduleUpdate(false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }

    /**
     * Order matters: settings are loaded before any Environment2 option is read, ruleFlags before
     * refreshListeners, and serviceIntentHandler before onStart uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.rulesEngine = RulesManager.getInstance();
        RulesManager.loadSettings(this);
        if (Environment2.debugLogging) {
            ProfileStorage.logDebug(String.format("%s service created on %s API:%s",
                    LicenseGate.getStatusText(this),
                    Environment2.firmwareMod,
                    Integer.valueOf(Environment2.sdkVersion)));
        }
        com.a.a.c.a(this, PackageInfoHelper.getVersionName(getPackageManager(), LicenseGate.getAppPackageName()),
                "http://bugs.example/server.php");
        this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.torrovo.profiles.AutoProfileService");
        this.wakeLock.setReferenceCounted(true);
        // Arms the watchdog from the start; later "watchdog" intents re-arm it in onStart.
        this.ruleCheckHandler.scheduleWatchdog();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.profileManager = ProfileManager.getInstance(this);
        this.pluginRegistry = PluginManager.getInstance();
        this.activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        this.keyguardController = KeyguardController.getInstance(this);
        // Looks up the platform's hidden activity manager and its watcher methods. If anything is
        // missing, the fields stay null and the activity rule cannot register.
        try {
            Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
            Method getActivityManagerMethod = activityManagerNativeClass.getMethod("getDefault");
            activityManagerNative = getActivityManagerMethod.invoke(activityManagerNativeClass);
            registerWatcherMethod = activityManagerNative.getClass().getMethod("registerActivityWatcher", IActivityWatcher.class);
            unregisterWatcherMethod = activityManagerNative.getClass().getMethod("unregisterActivityWatcher", IActivityWatcher.class);
        } catch (Throwable t){
            if (Environment2.debugLogging) ProfileStorage.logException(
                    "Can't setup app watcher", t);
        }
        com.android.settings.bluetooth.BluetoothStateManager.getInstance(this);
        this.ruleState = Environment2.getInstance(getApplicationContext());
        this.ruleState.setAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (this.profileManager.hasUnloadedProfiles()) {
            this.profileManager.refreshProfiles(this);
        }
        AppInitializer.init(this);
        rulesEngine.loadLocations(this);
        rulesEngine.reloadRules(this);
        rulesEngine.refreshEventCache(this);
        // Rule flags are read only after the locations, rules and event cache are loaded, so the
        // first updateListeners sees the complete set.
        this.ruleFlags = this.rulesEngine.getRules();
        this.rulesEngine.addRuleChangeListener(this);
        this.rulesEngine.addLocationListener(this);
        updateStatusNotification();
        refreshListeners();
        this.scheduleRefresh();
        this.serviceIntentHandler = new LicenseGate(this);

        // Periods under 30 s disable the periodic check entirely.
        if (Environment2.ruleCheckPeriodMillis>=30*1000){
            ruleCheckHandler.postDelayed(
                    periodicCheck,
                    Environment2.ruleCheckPeriodMillis);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Environment2.debugLogging) {
            ProfileStorage.logDebug("service onDestroy()");
        }
        // Puts back the keyguard that the keyguard controller may have changed.
        this.keyguardController.restoreKeyguard();
        // With every rule flag cleared, updateListeners unregisters all rule listeners. The
        // profile listener, kept while statusNotificationEnabled is set, the rule and location listeners and the
        // periodic check are dropped too; a new start registers them again in onCreate.
        this.ruleFlags.resetFlags();
        updateListeners();
        this.profileManager.removeListener(this);
        this.rulesEngine.removeRuleChangeListener(this);
        this.rulesEngine.removeLocationListener(this);
        ruleCheckHandler.removeCallbacks(periodicCheck);
        super.onDestroy();
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (Environment2.debugLogging) {
            ProfileStorage.logDebug("GPS status changed: " + event);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (Environment2.debugLogging) {
            ProfileStorage.logDebug("[" + location.getLatitude() + "," + location.getLongitude() + "]");
        }
        ruleState.setLocation(location);
        ruleCheckHandler.scheduleUpdate(false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Restores the keyguard in case the process is killed under memory pressure.
        this.keyguardController.restoreKeyguard();
    }

    @Override
    public void onProviderDisabled(String s) {
        if (Environment2.debugLogging) {
            ProfileStorage.logDebug(s + " has been disabled");
        }
    }

    @Override
    public void onProviderEnabled(String s) {
        if (Environment2.debugLogging) {
            ProfileStorage.logDebug(s + " has been enabled");
        }
    }

    /**
     * The intent is passed to the license handler on every start, even when it is null. A null
     * intent, as on a restart after the process was killed, just requests a rule check.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        this.serviceIntentHandler.onLicenseIntent(intent);
        if (intent != null) {

            String action = intent.getAction();
            if ("watchdog".equals(action)) {
                if (intent.getBooleanExtra("watchdog_tickle", false)) {
                    if (Environment2.debugLogging) {
                        ProfileStorage.logDebug("watchdog tickled, delay:" + Environment2.watchdogMillis );
                    }
                } else if (Environment2.debugLogging) {
                    ProfileStorage.logDebug("watchdog fired, delay:" + Environment2.watchdogMillis);
                }
                // The watchdog is re-armed for both a tickle and a firing.
                this.ruleCheckHandler.scheduleWatchdog();
            } else if ("rulecheck".equals(action)) {
                if (Environment2.debugLogging) {
                    ProfileStorage.logDebug("rule check fired");
                }
                // Passes on whether the alarm was set in the past, so checkActiveRules can detect
                // a second past wakeup.
                this.ruleCheckHandler.scheduleUpdate(intent
                        .getBooleanExtra("is_wakeup_time_in_past", false));
            } else if ("autostart".equals(action)) {
                if (Environment2.debugLogging) {
                    ProfileStorage.logDebug("autostart at boot");
                }
                // Clearing the flags and updating unregisters everything and clears every bit;
                // refreshing and updating again registers from scratch after boot.
                ruleFlags.resetFlags();
                updateListeners();
                ruleFlags.refreshFlags();
                updateListeners();

            } else if ("status_msg".equals(action)) {
                // "status_msg" updates or clears the notification according to the setting.
                // "recreate_msg" always clears it first, so it is rebuilt from an empty count.
                if (Environment2.statusNotificationEnabled) updateStatusNotification();
                else clearStatusNotification();
                this.updateProfileListener();
            } else if ("recreate_msg".equals(action)) {
                clearStatusNotification();
                if (Environment2.statusNotificationEnabled) updateStatusNotification();
                this.updateProfileListener();
            }

        } else {
            this.ruleCheckHandler.scheduleUpdate(false);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        if (Environment2.debugLogging) {
            ProfileStorage.logDebug(s + " status changed: " + i);
        }
    }

    /**
     * forceRecreate picks "recreate_msg", which rebuilds the notification from scratch. Otherwise
     * "status_msg" just updates or clears it. Both are handled in onStart.
     */
    public static void sendRefresh(Context c, boolean forceRecreate) {
        Intent i = new Intent(c, AutoProfileService.class);
        i.setAction(forceRecreate ? "recreate_msg" :
                "status_msg");
        c.startService(i);
    }
}
