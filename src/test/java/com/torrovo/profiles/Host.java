/*
 * Replaces the test Application and installs shadows that make Robolectric behave like a device
 * for this app. onCreate sets the clock to now, links a package-named data folder to the real one,
 * and clears the app's singleton instances so each test starts fresh. ActivityWatchers hands out a
 * proxy activity manager that records the registered watcher in the host's watcher field, and
 * resume() reports a front activity to that watcher. Each of the other nested shadows replaces one
 * framework call: managed dialogs, the wallpaper drawable, vibrate settings, widget updates,
 * service binding, Bluetooth broadcasts, GPS status listeners and wake-lock acquire.
 */
package com.torrovo.profiles;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IActivityWatcher;
import android.app.Service;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.android.settings.bluetooth.BluetoothCallGuard;
import com.android.settings.bluetooth.BluetoothDeviceProxy;
import com.android.settings.bluetooth.BluetoothStateManager;
import com.torrovo.profiles.manager.KeyguardController;
import com.torrovo.profiles.manager.calendar.CalendarManager;
import com.torrovo.profiles.manager.rulesengine.CallLogRuleCache;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.SmsRuleMonitor;
import com.torrovo.profiles.plugin.PluginManager;
import com.torrovo.profiles.profile.ProfileManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManagerNative;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The app's host, Robolectric, set up as a device for the start and every test. ActivityWatchers stands in for the
 * device's activity manager, for the activity watchers that the host lacks.
 */
public class Host extends Application {
    /**
     * Set and cleared only by the proxy's register and unregister calls; resume() notifies it when
     * it is set.
     */
    private IActivityWatcher watcher;

    @Override
    public void onCreate() {
        super.onCreate();
        // The app's clock is the host's (instrumentedPackages): it starts today, not in 1970.
        SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
        // The backup finds the preferences in a data folder named after the package, as on a device.
        Path named = getDataDir().toPath().resolveSibling(getPackageName());
        try {
            // The link is made only once, and later starts find it and skip creation. Any I/O
            // failure stops the start with an unchecked error.
            if (!Files.exists(named)) Files.createSymbolicLink(named, getDataDir().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The host keeps the app's singletons from test to test; a device starts afresh.
        for (Class<?> singleton : new Class<?>[] {RulesManager.class, ProfileManager.class, Environment2.class,
                CalendarManager.class, CallLogRuleCache.class, SmsRuleMonitor.class, KeyguardController.class,
                BluetoothStateManager.class, BluetoothDeviceProxy.class})
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        // Together with the loop above, this nulls each static instance field, so these classes
        // hold no object from an earlier test.
        ReflectionHelpers.setStaticField(BluetoothCallGuard.class, "instance", null);
        // The plugin manager keeps its instance, but its componentsByPackage field is set to null.
        ReflectionHelpers.setField(PluginManager.getInstance(), "componentsByPackage", null);
    }

    /** getDefault() hands out the host's own activity manager, with the watcher calls the service finds by reflection. */
    @Implements(ActivityManagerNative.class)
    public static class ActivityWatchers extends ShadowActivityManagerNative {
        @Implementation
        public static IActivityManager getDefault() {
            // The proxy implements both IActivityManager and Watching, so code that looks up the
            // watcher methods by reflection finds them on it.
            return (IActivityManager) Proxy.newProxyInstance(Host.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class, Watching.class}, (proxy, method, args) -> {
                        // The Host is looked up on each call, so the proxy always writes into the
                        // running test's application.
                        Host host = (Host) RuntimeEnvironment.getApplication();
                        // Registering stores the passed watcher and unregistering clears the
                        // field, whatever watcher is passed. Both return null, as void calls.
                        if (method.getName().equals("registerActivityWatcher")) host.watcher = (IActivityWatcher) args[0];
                        else if (method.getName().equals("unregisterActivityWatcher")) host.watcher = null;
                        else return method.invoke(ShadowActivityManagerNative.getDefault(), args);
                        return null;
                    });
        }
    }

    /** The watcher calls of a device's activity manager. */
    public interface Watching {
        void registerActivityWatcher(IActivityWatcher watcher);

        void unregisterActivityWatcher(IActivityWatcher watcher);
    }

    /** Reports that this activity resumes in front, as a device's activity manager tells its watcher. */
    public static void resume(ComponentName activity) throws RemoteException {
        Host host = (Host) RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity;
        // The task list is set before the watcher hears of it, so a watcher that asks for running
        // tasks sees this activity on top.
        shadowOf((ActivityManager) host.getSystemService(ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Without a registered watcher, only the task list changes.
        if (host.watcher != null) host.watcher.activityResuming(task.id);
    }

    /** The host's managed dialogs skip onCreate before onPrepareDialog, later prepares and dismissal on removal. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Each call goes straight to Activity's own code through a @Direct reflector, skipping
            // the default shadow's handling of managed dialogs.
            return reflector(PlatformDialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(PlatformDialogs.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(PlatformDialogs.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface PlatformDialogs {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }

    /** The host hands out no drawable of a wallpaper set as a bitmap. */
    @Implements(WallpaperManager.class)
    public static class WallpaperDrawable extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Only the system wallpaper's bitmap is used, and without one the drawable is null.
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }

    /** The host forgets the vibrate settings; a device keeps them. */
    @Implements(AudioManager.class)
    public static class VibrateSettings extends ShadowAudioManager {
        @Implementation
        protected int getVibrateSetting(int type) {
            // Each vibrate type owns two bits of vibrate_on. Type 1 reads bits 2 and 3, so a
            // stored 9 (binary 1001) gives 9 >> 2 & 3 = 2.
            return Settings.System.getInt(settings(), "vibrate_on", 0) >> type * 2 & 3;
        }

        @Implementation
        protected void setVibrateSetting(int type, int setting) {
            // Clears only this type's two bits and keeps the others. For type 1, setting 2 on a
            // stored 1 gives 1 & ~12 = 1, then 1 | 2 << 2 = 9.
            int others = Settings.System.getInt(settings(), "vibrate_on", 0) & ~(3 << type * 2);
            Settings.System.putInt(settings(), "vibrate_on", others | setting << type * 2);
        }

        private static ContentResolver settings() {
            return RuntimeEnvironment.getApplication().getContentResolver();
        }
    }

    /** The host lacks the update of all widgets of a provider. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdate extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the views to every id bound to this provider, through the per-id overload.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** The host binds a null binder; a device hands over the service's own. */
    @Implements(Service.class)
    public static class ServiceBinding extends ShadowService {
        @RealObject Service real;

        @Implementation
        protected void onCreate() {
            // An intent naming the service's own class gives the component that bind calls use,
            // paired with the binder from the service's onBind.
            Intent intent = new Intent(real, real.getClass());
            shadowOf(real.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), real.onBind(intent));
        }
    }

    /** The host's adapter changes state without a broadcast. */
    @Implements(BluetoothAdapter.class)
    public static class BluetoothBroadcasts extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // A broadcast follows the call whether or not it succeeded, carrying the adapter's
            // state after the call.
            return broadcast(super.enable());
        }

        @Implementation
        protected boolean disable() {
            return broadcast(super.disable());
        }

        private boolean broadcast(boolean done) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, getState()));
            return done;
        }
    }

    /** The host refuses the GpsStatus listener calls above SDK 30. */
    @Implements(LocationManager.class)
    public static class GpsStatusListeners extends ShadowLocationManager {
        /**
         * Listeners are kept in the order they were added. A listener added twice is held twice,
         * and remove takes out one copy.
         */
        private final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            listeners.add(listener);
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }

        public List<GpsStatus.Listener> getGpsStatusListeners() {
            // Returns the live list, so callers see later adds and removes.
            return listeners;
        }
    }

    /** The host's acquire() skips the lock that release() holds; the service's threads need a thread-safe one. */
    @Implements(PowerManager.WakeLock.class)
    public static class SyncedWakeLock extends ShadowPowerManager.ShadowWakeLock {
        @Implementation
        protected synchronized void acquire() {
            super.acquire();
        }
    }
}
