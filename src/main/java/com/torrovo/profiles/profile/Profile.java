/*
 * Models one profile. Its metadata (title, flags, color, priority, activation time, version) is
 * read from and written to a private SharedPreferences file named from the profile name. The same
 * file holds each setting twice: a main slot (key null) and a second slot under SCRATCH_KEY. apply
 * builds holders only for active settings and applies their main values unless an active profile
 * of higher priority also controls the setting, in which case the two profiles exchange scratch
 * values; it then records holder values in this file's scratch slots. unapply reads those scratch
 * slots back through restoreFromOthers, either applying them or handing them to a profile that
 * still controls the setting. getSummary, clearAll, reapply and migrate walk the full holder
 * arrays instead.
 */
package com.torrovo.profiles.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference2.BasePreference;
import android.util.Log;
import android.view.Window;

import com.android.settings.BrightnessProfileSetting;
import com.android.settings.RingVolumeSetting;
import com.android.settings.airplanemode.AirplaneModeToggle;
import com.android.settings.bluetooth.BluetoothQuickToggle;
import com.android.settings.wifi.WifiToggle;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.preference.AlarmVolumePreference;
import com.torrovo.profiles.preference.AutoSyncPreference;
import com.torrovo.profiles.preference.BTMediaPreference;
import com.torrovo.profiles.preference.DtmfTonePreference;
import com.torrovo.profiles.preference.LocationGPSPreference;
import com.torrovo.profiles.preference.LockPatternPreference;
import com.torrovo.profiles.preference.LockScreenPreference;
import com.torrovo.profiles.preference.MediaVolumePreference;
import com.torrovo.profiles.preference.MobileDataPreference;
import com.torrovo.profiles.preference.Network4gPreference;
import com.torrovo.profiles.preference.NetworkModePreference;
import com.torrovo.profiles.preference.NotifTonePreference;
import com.torrovo.profiles.preference.NotifVibratePreferenceOs15;
import com.torrovo.profiles.preference.NotifVibratePreferenceOs22;
import com.torrovo.profiles.preference.OrientPreference;
import com.torrovo.profiles.preference.PulseNotificationPreference;
import com.torrovo.profiles.preference.ScreenTimeoutPreference;
import com.torrovo.profiles.preference.SilentModePreferenceOS15;
import com.torrovo.profiles.preference.SilentModePreferenceOS22;
import com.torrovo.profiles.preference.SoundEffectsPreference;
import com.torrovo.profiles.preference.SpeakerphonePreference;
import com.torrovo.profiles.preference.SystemVolumePreference;
import com.torrovo.profiles.preference.VibrateModePreferenceOs15;
import com.torrovo.profiles.preference.VibrateModePreferenceOs22;
import com.torrovo.profiles.preference.WallpaperPreference;
import com.torrovo.profiles.preference.WiFiAPPreference;
import com.torrovo.profiles.preference.items.ProfileRingtonePreference;
import com.torrovo.profiles.preference.items.VoiceCallVolumeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Profile {
    public static final int DEFAULT_COLOR = 0xff21ff00;
    public static final int NO_VERSION = 0;
    public static final int NO_FREQUENCY = 0;

    /**
     * Slot name passed to restore and save to address each setting's second stored value. apply
     * and restoreFromOthers write it; unapply, collectWallpaperPaths and migrate read it back.
     */
    public static final String SCRATCH_KEY = "old";

    private static final String PRIORITY_KEY = "profile_prio";
    
    private static final String SHOW_ON_WIDGET_KEY = "show_on_widget";

    // Whether the profile is active
    private static final String ACTIVE_KEY = "profile_is_active";

    // Profile title
    private static final String TITLE_KEY = "profile_title";

    // Profile is default
    private static final String DEFAULT_KEY = "profile_is_default";

    // Profile color
    private static final String COLOR_KEY = "profile_color";

    // When was the profile activated
    private static final String ACTIVATED_KEY = "profile_activated_at";

    // How many times was the profile active
    private static final String FREQUENCY_KEY = "profile_freq";

    // Profile preferences version
    public static final String VERSION_KEY = "profile_ver";

    private static Integer[] priorities = new Integer[] {0, 1, 2, 3, 4, 5, 6};
    private static String[] prioritiesStrings;

    public boolean active;

    public boolean defaultProfile;

    public boolean showOnWidget;

    public String title;

    public int color;

    public int frequency;
    
    /**
     * Larger values take precedence: apply does not apply a setting that an active profile with a
     * larger priority also controls. Defaults to 3.
     */
    public int priority;

    public transient int activeRank;

    /**
     * Identity of the profile: equals, hashCode and the settings file name all derive from it, and
     * save refuses to write while it is null.
     */
    String name;

    /**
     * Milliseconds since the epoch, set by setActive, or 0 while inactive; getOtherPreferences
     * uses it to break ties between equal priorities.
     */
    public long activatedAt;

    /**
     * Stored format version handed to each holder's migrate; NO_VERSION when the key is absent,
     * set to 2 by migrate.
     */
    int version;

    /**
     * Cache for getSummary: null means not built yet, while an empty string means built with
     * nothing to show.
     */
    private transient String summary;

    /**
     * Cache for getPrefsName, filled on first call.
     */
    private transient String prefsName;

    {
        // Same defaults that fromPreferences uses for missing keys, so a new profile and one read
        // from an empty file agree.
        color = DEFAULT_COLOR;
        showOnWidget = true;
        priority = 3;
    }

    /**
     * Reads only metadata; setting values stay in the file until holders load them. Missing keys
     * fall back to the initializer defaults, and title stays null.
     */
    static Profile fromPreferences(String name, SharedPreferences preferences) {
        Profile profile = new Profile();
        profile.name = name;
        profile.title = preferences.getString(TITLE_KEY, null);
        profile.active = preferences.getBoolean(ACTIVE_KEY, false);
        profile.defaultProfile = preferences.getBoolean(DEFAULT_KEY, false);
        profile.activatedAt = preferences.getLong(ACTIVATED_KEY, 0);
        profile.frequency = preferences.getInt(FREQUENCY_KEY, NO_FREQUENCY);
        profile.color = preferences.getInt(COLOR_KEY, DEFAULT_COLOR);
        profile.showOnWidget = preferences.getBoolean(SHOW_ON_WIDGET_KEY, true);
        profile.priority = preferences.getInt(PRIORITY_KEY, 3);
        profile.version = preferences.getInt(VERSION_KEY, NO_VERSION);
        return profile;
    }

    /**
     * Loads the string array once from the first caller's resources and keeps it; priority must be a
     * valid index into that array.
     */
    public synchronized static String getPriorityName(int priority, Context ctx) {
       
    	if (prioritiesStrings == null) prioritiesStrings = ctx.getResources().getStringArray(R.array.priorities);
    	return prioritiesStrings[priority];        
    }

    /**
     * Keeps a single editor per settings file in editors, creating it on first use, so all writes
     * to one other profile's file are batched into one commit by the caller.
     */
    private static SharedPreferences.Editor editorFor(Map<SharedPreferences, Editor> editors,
            SharedPreferences preferences) {
        Editor editor = editors.get(preferences);
        if (editor == null) {
            editor = preferences.edit();
            editors.put(preferences, editor);
        }
        return editor;
    }

    /**
     * Marks an available holder active and resets it with setValue(null); an unavailable holder
     * becomes null. Every loop over the resulting arrays skips null slots.
     */
    private static BasePreference activatePreference(BasePreference preference) {
        if (preference.isAvailable()) {
            preference.active = true;
            preference.setValue(null);
        } else {
            preference = null;
        }

        return preference;
    }

    /**
     * For each holder, either applies this profile's main value or, when a profile in others also
     * has the setting active, exchanges saved values with that profile. Holders are walked from
     * the last slot to the first. Example: B has the ringtone active with X in its scratch slot,
     * and A with main value Y is applied. B's scratch becomes Y, A's holder takes X, writeAll
     * later stores X in A's scratch slot, and nothing is applied for that setting. A failed clone
     * throws after earlier holders may already have been applied.
     */
    private static void copyFromOthers(BasePreference[] preferences, SharedPreferences[] others,
            Map<SharedPreferences, Editor> editors) throws CloneNotSupportedException {

        int count = preferences.length;
        boolean processOthers = others != null;

        while (--count >= 0) {
            BasePreference preference = preferences[count];
            if (preference == null) continue;

            // The clone keeps this profile's main value while preference itself is reused to read
            // the other profile's slot.
            BasePreference scratchPreference = (BasePreference) preference.clone();
            scratchPreference.restore(null);

            SharedPreferences source = null;
            if (processOthers) {
                for (SharedPreferences otherPrefs : others) {
                    // Takes the first profile in others with the setting active, in the order
                    // getSortedActive returned them.
                    if (preference.readActive(otherPrefs)) {
                        source = otherPrefs;
                        break;
                    }
                }
            }

            // No overlapping profile, so this profile's main value is applied; preference keeps
            // the value it was created with, which writeAll then stores under SCRATCH_KEY.
            if (source == null) {
                scratchPreference.applyIfActive();
                continue;
            }

            // Exchange: preference loads the other profile's saved value, and this profile's main
            // value goes into that profile's scratch slot through its batched editor.
            preference.setPreferences(source);
            preference.restore(SCRATCH_KEY);
            scratchPreference.setPreferences(source);
            scratchPreference.save(editorFor(editors, source), SCRATCH_KEY);
        }
    }

    /**
     * Reloads each holder's main slot and applies the active ones, without touching scratch slots
     * or other profiles.
     */
    private static void resetAll(BasePreference[] preferences) {
        int count = preferences.length;
        while (--count >= 0) {
            BasePreference preference = preferences[count];
            if (preference != null) {
                preference.restore(null);
                preference.applyIfActive();
            }
        }
    }

    /**
     * Stores each non-null holder's current value under SCRATCH_KEY in the given editor; the
     * caller commits it.
     */
    private static void writeAll(BasePreference[] preferences, SharedPreferences.Editor editor) {
        int count = preferences.length;
        while (--count >= 0) {
            BasePreference preference = preferences[count];
            if (preference != null) {
                preference.save(editor, SCRATCH_KEY);
            }
        }
    }

    /**
     * Builds the six sound holders in the same fixed slots as newSoundPreferences. A slot stays
     * null unless its .active flag is set in prefs, and slot 2 is left to
     * RingVolumeSetting.loadIfActive. Unlike the system holders, these are not checked with
     * isAvailable.
     */
    private static BasePreference[] createSoundPreferences(Context ctx, SharedPreferences prefs) {
        BasePreference[] preferences = new BasePreference[6];
        BasePreference preference = null;

        if (prefs.getBoolean("ringtone.active", false)) {
            preference = new ProfileRingtonePreference(ctx, prefs);
            preference.active = true;
            preference.setValue(null);
        }
        preferences[0] = preference;

        preference = null;

        if (prefs.getBoolean("voice_call_volume.active", false)) {
            preference = new VoiceCallVolumeState(ctx, prefs);
            preference.active = true;
            preference.setValue(null);
        }
        preferences[1] = preference;

        preference = RingVolumeSetting.loadIfActive(ctx, prefs);
        preferences[2] = preference;

        preference = null;
        if (prefs.getBoolean("silent.active", false)) {
            // The holder class depends on the platform level: the OS15 variant before FROYO, the
            // OS22 variant from FROYO on.
            if (Environment2.sdkVersion < Build.VERSION_CODES.FROYO) {
                preference = new SilentModePreferenceOS15.ValueHolder(ctx, prefs);
            } else {
                preference = new SilentModePreferenceOS22.ValueHolder(ctx, prefs);
            }
        }
        if (preference != null) {
            preference.active = true;
            preference.setValue(null);
        }
        preferences[3] = preference;

        preference = null;
        if (prefs.getBoolean("notif_vibrate.active", false)) {
            if (Environment2.sdkVersion < Build.VERSION_CODES.FROYO) {
                preference = new NotifVibratePreferenceOs15.ValueHolder(ctx, prefs);
            } else {
                preference = new NotifVibratePreferenceOs22.ValueHolder(ctx, prefs);
            }
        }
        if (preference != null) {
            preference.active = true;
            preference.setValue(null);
        }
        preferences[4] = preference;

        preference = null;
        // Vibrate mode reads a different active key per platform level, so a flag saved under one
        // key is not seen on the other.
        if (Environment2.sdkVersion < Build.VERSION_CODES.FROYO) {
            if (prefs.getBoolean("vibrate.active", false)) {
                preference = new VibrateModePreferenceOs15.ValueHolder(ctx, prefs);
            }
        } else {
            if (prefs.getBoolean("vibrate_os22.active", false)) {
                preference = new VibrateModePreferenceOs22.ValueHolder(ctx, prefs);
            }
        }
        if (preference != null) {
            preference.active = true;
            preference.setValue(null);
        }
        preferences[5] = preference;

        return preferences;
    }

    /**
     * Builds one slot per system setting, in the same order as newSystemPreferences. A slot is
     * null where its active flag is unset or activatePreference rejects the holder;
     * Network4gPreference.createHolder fills its own slot. Because copyFromOthers and writeAll
     * walk from the end, airplane mode is handled first and mobile data last.
     */
    private static BasePreference[] createSystemPreferences(Context ctx, Window w,
            SharedPreferences prefs) {
        // Read once because it feeds both the WifiToggle argument and the last slot.
        boolean airplane = prefs.getBoolean("toggle_airplane.active", false);

        return new BasePreference[] {
                prefs.getBoolean(MobileDataPreference.activeKey, false)
                        ? activatePreference(new MobileDataPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean(NetworkModePreference.activeKey, false)
                        ? activatePreference(new NetworkModePreference.ValueHolder(ctx, prefs)) : null,
                Network4gPreference.createHolder(ctx, prefs, true),
                prefs.getBoolean(WiFiAPPreference.ACTIVE_KEY, false)
                        ? activatePreference(new WiFiAPPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("toggle_bluetooth.active", false)
                        ? activatePreference(new BluetoothQuickToggle(ctx, prefs)) : null,
                prefs.getBoolean("toggle_wifi.active", false)
                        ? activatePreference(new WifiToggle(ctx, prefs, airplane)) : null,
                prefs.getBoolean("speakerphone.active", false)
                        ? activatePreference(new SpeakerphonePreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("btmedia.active", false)
                        ? activatePreference(new BTMediaPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("lockscreen.active", false)
                        ? activatePreference(new LockScreenPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("lockpattern.active", false)
                        ? activatePreference(new LockPatternPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("accelerometer.active", false)
                        ? activatePreference(new OrientPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean(LocationGPSPreference.activeKey, false)
                        ? activatePreference(new LocationGPSPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("autoSync.active", false)
                        ? activatePreference(new AutoSyncPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("notification_pulse.active", false)
                        ? activatePreference(new PulseNotificationPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("notification_sound.active", false)
                        ? activatePreference(new NotifTonePreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("dtmf_tone.active", false)
                        ? activatePreference(new DtmfTonePreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("media_volume.active", false)
                        ? activatePreference(new MediaVolumePreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("sound_effects.active", false)
                        ? activatePreference(new SoundEffectsPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("wallpaper.active", false)
                        ? activatePreference(new WallpaperPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("screen_timeout.active", false)
                        ? activatePreference(new ScreenTimeoutPreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("alarm_volume.active", false)
                        ? activatePreference(new AlarmVolumePreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("system_volume.active", false)
                        ? activatePreference(new SystemVolumePreference.ValueHolder(ctx, prefs)) : null,
                prefs.getBoolean("brightness.active", false)
                        ? activatePreference(new BrightnessProfileSetting(ctx, w, prefs)) : null,
                airplane ? activatePreference(new AirplaneModeToggle(ctx, prefs)) : null };
    }

    /**
     * Creates all six sound holders unconditionally, without activating or resetting them. Callers
     * check isAvailable themselves and load or set values as they need.
     */
    private static BasePreference[] newSoundPreferences(Context ctx, SharedPreferences prefs) {
        BasePreference[] preferences = new BasePreference[6];

        preferences[0] = new ProfileRingtonePreference(ctx, prefs);
        preferences[1] = new VoiceCallVolumeState(ctx, prefs);
        preferences[2] = new RingVolumeSetting(ctx, prefs);
        if (Environment2.sdkVersion < Build.VERSION_CODES.FROYO) {
            preferences[3] = new SilentModePreferenceOS15.ValueHolder(ctx, prefs);
        } else {
            preferences[3] = new SilentModePreferenceOS22.ValueHolder(ctx, prefs);
        }
        if (Environment2.sdkVersion < Build.VERSION_CODES.FROYO) {
            preferences[4] = new NotifVibratePreferenceOs15.ValueHolder(ctx, prefs);
        } else {
            preferences[4] = new NotifVibratePreferenceOs22.ValueHolder(ctx, prefs);
        }
        if (Environment2.sdkVersion < Build.VERSION_CODES.FROYO) {
            preferences[5] = new VibrateModePreferenceOs15.ValueHolder(ctx, prefs);
        } else {
            preferences[5] = new VibrateModePreferenceOs22.ValueHolder(ctx, prefs);
        }

        return preferences;
    }

    /**
     * Creates every system holder without activation. WifiToggle gets true here, whereas
     * createSystemPreferences passes the stored airplane flag.
     */
    private static BasePreference[] newSystemPreferences(Context ctx, Window w,
            SharedPreferences prefs) {

        BasePreference[] preferences;
        preferences = new BasePreference[] {
                new MobileDataPreference.ValueHolder(ctx, prefs),
                new NetworkModePreference.ValueHolder(ctx, prefs),
                Network4gPreference.createHolder(ctx, prefs, false),
                new WiFiAPPreference.ValueHolder(ctx, prefs),
                new BluetoothQuickToggle(ctx, prefs),
                new WifiToggle(ctx, prefs, true),                
                new SpeakerphonePreference.ValueHolder(ctx, prefs),
                new BTMediaPreference.ValueHolder(ctx, prefs), new LockScreenPreference.ValueHolder(ctx, prefs),
                new LockPatternPreference.ValueHolder(ctx, prefs), new OrientPreference.ValueHolder(ctx, prefs),
                new LocationGPSPreference.ValueHolder(ctx, prefs), new AutoSyncPreference.ValueHolder(ctx, prefs),
                new PulseNotificationPreference.ValueHolder(ctx, prefs),
                new NotifTonePreference.ValueHolder(ctx, prefs), new DtmfTonePreference.ValueHolder(ctx, prefs),
                new MediaVolumePreference.ValueHolder(ctx, prefs), new SoundEffectsPreference.ValueHolder(ctx, prefs),
                new WallpaperPreference.ValueHolder(ctx, prefs), new ScreenTimeoutPreference.ValueHolder(ctx, prefs),
                new AlarmVolumePreference.ValueHolder(ctx, prefs), new SystemVolumePreference.ValueHolder(ctx, prefs),
                new BrightnessProfileSetting(ctx, w, prefs), new AirplaneModeToggle(ctx, prefs), };

        return preferences;
    }

    /**
     * Puts the system holders first and the sound holders second. No window is passed, so the
     * brightness holder is built with a null window.
     */
    private static BasePreference[][] createAllPreferences(Context ctx, SharedPreferences prefs) {
        BasePreference[][] preferences = new BasePreference[][] {
                newSystemPreferences(ctx, null, prefs), newSoundPreferences(ctx, prefs) };

        return preferences;
    }

    /**
     * Puts back what apply saved. For each available holder whose scratch slot restores and that
     * is active or pending, it hands the saved value to the first other profile with the setting
     * active, or calls applyIfActive when none has it. Example: A saved X under SCRATCH_KEY and B
     * still controls the ringtone, so B's scratch becomes X and nothing is applied; without B, X
     * is applied.
     */
    private static void restoreFromOthers(BasePreference[] preferences, SharedPreferences[] others,
            Map<SharedPreferences, Editor> editors) {

        int count = preferences.length;
        while (--count >= 0) {
            BasePreference preference = preferences[count];
            // Short-circuit order matters: restore runs only on available holders, and a false
            // result from it skips the holder.
            if (preference != null && preference.isAvailable()
                    && preference.restore(Profile.SCRATCH_KEY) && (preference.active || preference.pending)) {
                boolean apply = true;
                if (others != null) {
                    for (SharedPreferences otherPrefs : others) {
                        if (preference.readActive(otherPrefs)) {
                            preference.save(editorFor(editors, otherPrefs), Profile.SCRATCH_KEY);
                            apply = false;
                            break;
                        }
                    }
                }

                if (apply) preference.applyIfActive();
            }
        }
    }

    private SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    public final String getName() {
        return name;
    }

    /**
     * Builds, once per object until clearSummary, a comma-separated summary of every available,
     * active setting from the main slots. It is synchronized so concurrent callers share one
     * build.
     */
    public final synchronized String getSummary(Context context) {

        if (summary == null) {
            // Set before building so that a profile with nothing to show caches the empty string
            // instead of rebuilding on each call.
            summary = "";

            SharedPreferences prefs = getPreferences(context);
            BasePreference[][] allPreferences = createAllPreferences(context, prefs);

            StringBuffer builder = new StringBuffer();

            for (BasePreference[] basePreferences : allPreferences) {
                for (BasePreference preference : basePreferences) {
                    if (preference != null && preference.isAvailable()) {
                        preference.restore(null);
                        if (preference.active) {
                            int length = builder.length();
                            preference.appendSummary(builder);
                            // Adds a separator only when appendSummary actually wrote text, so
                            // holders that add nothing leave no empty entry.
                            if (length < builder.length()) {
                                builder.append(", ");
                            }
                        }
                    }
                }
            }

            int length = builder.length();
            if (length > 0) {
                // Drops the final comma and space, so "Ring, Wifi, " becomes "Ring, Wifi".
                builder.setLength(length - 2);
                summary = builder.toString();
            }
        }

        return summary;
    }

    /**
     * Applies this profile's active settings and records values under SCRATCH_KEY, coordinating
     * with active profiles of strictly higher priority through copyFromOthers. Sound holders are
     * handled before system ones, and other profiles' files are committed before this one's. On a
     * clone failure the error is logged and nothing is committed, though settings already applied
     * stay applied.
     */
    public final void apply(Context ctx, Window w, ProfileManager manager) {
        try {
            SharedPreferences prefs = getPreferences(ctx);

            List<SharedPreferences> rest = new ArrayList<SharedPreferences>();

            for (Profile profile : manager.getSortedActive()) {
                // Only strictly higher priority counts here; getOtherPreferences, used by unapply,
                // also includes equal-priority profiles activated at the same time or later.
                if (profile != this && profile.priority > this.priority) {
                    rest.add(profile.getPreferences(ctx));
                }
            }

            int size = rest.size();
            SharedPreferences[] others = null;
            // others stays null when no profile qualifies, which copyFromOthers treats as no
            // overlap.
            if (size > 0) others = rest.toArray(new SharedPreferences[size]);

            boolean processOthers = others != null;

            Map<SharedPreferences, Editor> otherEditors = null;
            if (processOthers) otherEditors = new HashMap<SharedPreferences, Editor>();

            BasePreference[] soundPreferences = createSoundPreferences(ctx, prefs);

            copyFromOthers(soundPreferences, others, otherEditors);

            BasePreference[] systemPreferences = createSystemPreferences(ctx, w, prefs);

            copyFromOthers(systemPreferences, others, otherEditors);

            if (processOthers) {
                for (SharedPreferences.Editor editor : otherEditors.values()) {
                    editor.commit();
                }
            }

            // This profile's scratch slots are written last, in one commit, from the values
            // copyFromOthers left in the holders.
            SharedPreferences.Editor editor = prefs.edit();
            writeAll(soundPreferences, editor);
            writeAll(systemPreferences, editor);
            editor.commit();

        } catch (CloneNotSupportedException e) {
            Log.e("Profile", "Could not apply preference", e);
        }
    }

    /**
     * Adds both the main-slot wallpaper path and the one saved under SCRATCH_KEY, skipping nulls;
     * the Set drops a repeat when the two match.
     */
    public final void collectWallpaperPaths(Context ctx, Set<String> paths) {
        SharedPreferences prefs = getPreferences(ctx);

        WallpaperPreference.ValueHolder wallpapers = new WallpaperPreference.ValueHolder(ctx, prefs);
        wallpapers.restore(null);

        if (wallpapers.wallpaperPath != null) {
            paths.add(wallpapers.wallpaperPath);
        }

        wallpapers.restore(SCRATCH_KEY);
        if (wallpapers.wallpaperPath != null) {
            paths.add(wallpapers.wallpaperPath);
        }
    }

    /**
     * Records the activation time, or 0 on deactivation; getOtherPreferences compares this value
     * between profiles of equal priority.
     */
    final void setActive(boolean active) {
        this.active = active;
        activatedAt = active ? System.currentTimeMillis() : 0;
    }

    /**
     * True only when this profile is active and no profile from getOtherPreferences has the
     * setting active; a null or empty result means nothing overrides this profile.
     */
    public final boolean controlsSetting(Context context, ProfileManager manager, BasePreference preference) {
        if (active) {
            SharedPreferences[] otherPreferences = getOtherPreferences(context, manager);
            if (otherPreferences != null && otherPreferences.length != 0) {
                int count = otherPreferences.length;
                while (--count >= 0) {
                    if (preference.readActive(otherPreferences[count])) return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the files of active profiles that outrank this one, ordered by
     * ProfileSortComparator, or null when there are none. Profiles that the comparator treats as
     * equal collapse into one TreeMap entry.
     */
    public final SharedPreferences[] getOtherPreferences(Context ctx, ProfileManager manager) {
        Map<Profile, SharedPreferences> sorted = new TreeMap<Profile, SharedPreferences>(
                new ProfileSortComparator(this));
        for (Profile p : manager.getSortedActive()) {
            // Example: this profile has priority 3 and was activated at 1000. A profile at
            // priority 4 is included, and so is one at priority 3 activated at 1000 or later. One
            // at priority 3 activated at 900, or one at priority 2, is left out.
            if (p != this && (p.priority > priority || (p.priority == priority && p.activatedAt >= activatedAt))) {
                sorted.put(p, p.getPreferences(ctx));
            }
        }

        int size = sorted.size();
        if (size > 0) {
            return sorted.values().toArray(new SharedPreferences[size]);
        } else {
            return null;
        }
    }

    /**
     * Returns this so calls can be chained; nothing is stored until save.
     */
    public final Profile setDefault(boolean defaultProfile) {
        this.defaultProfile = defaultProfile;
        return this;
    }

    /**
     * Derived lazily from name through ProfileStorage and cached; synchronized so that first
     * callers on different threads get the same value.
     */
    public final synchronized String getPrefsName() {
        if (prefsName == null) {
            prefsName = ProfileStorage.settingsFileName(name);
        }
        return prefsName;
    }

    /**
     * Undoes apply. Each sound holder, then each system holder, reads its scratch slot and either
     * applies it or hands it to a profile still overlapping, as found by getOtherPreferences. The
     * other profiles' editors are committed at the end.
     */
    public final void unapply(Context ctx, Window w, ProfileManager manager) {
        SharedPreferences prefs = getPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        // Restore preferences from other overlapping profiles, if any
        SharedPreferences[] otherPreferences = getOtherPreferences(ctx, manager);
        // Created even when otherPreferences is null, because it is iterated after the restores.
        Map<SharedPreferences, Editor> otherEditors = new HashMap<SharedPreferences, Editor>();

        BasePreference[] soundPreferences = newSoundPreferences(ctx, prefs);
        restoreFromOthers(soundPreferences, otherPreferences, otherEditors);

        BasePreference[] preferences = newSystemPreferences(ctx, w, prefs);
        restoreFromOthers(preferences, otherPreferences, otherEditors);

        editor.commit();

        for (Editor otherUpdate : otherEditors.values()) {
            otherUpdate.commit();
        }
    }

    /**
     * Writes only the metadata fields and returns the commit result; returns false without writing
     * when name is null.
     */
    final boolean save(Context ctx) {
        if (name == null) return false;

        SharedPreferences prefs = getPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        writeFields(editor);

        return editor.commit();
    }

    public final void clearSummary() {
        summary = null;
    }

    /**
     * Resets every available setting with setValue(null) and saves it into the main slot of this
     * profile's file in one commit. Scratch slots are not written.
     */
    public final void clearAll(Context ctx) {
        SharedPreferences prefs = getPreferences(ctx);
        BasePreference[][] allPreferences = createAllPreferences(ctx, prefs);
        SharedPreferences.Editor editor = prefs.edit();

        for (BasePreference[] basePreferences : allPreferences) {
            for (BasePreference preference : basePreferences) {
                if (preference != null && preference.isAvailable()) {
                    preference.setPreferences(prefs);
                    preference.setValue(null);
                    preference.save(editor, null);
                }
            }
        }

        editor.commit();
    }

    /**
     * Applies this profile's active settings again from their main slots, without consulting other
     * profiles or writing scratch slots. Any error is logged and stops the remaining holders.
     */
    public final void reapply(Context ctx) {
        try {
            SharedPreferences prefs = getPreferences(ctx);

            BasePreference[] basePreferences = createSoundPreferences(ctx, prefs);
            resetAll(basePreferences);

            basePreferences = createSystemPreferences(ctx, null, prefs);
            resetAll(basePreferences);

        } catch (Throwable e) {
            Log.e("Profile", "Could not reapply preferences", e);
        }
    }

    /**
     * Rewrites stored and saved-original values only where migrate passes for the old
     * version, then marks the file version 2 in the same commit.
     */
    public final void migrate(Context ctx) {
        SharedPreferences prefs = getPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        for (BasePreference[] basePreferences : createAllPreferences(ctx, prefs)) {
            for (BasePreference preference : basePreferences) {
                if (preference != null && preference.isAvailable()) {
                    // Each holder is migrated twice because restore replaces its value: once for
                    // the main slot and once for the scratch slot, each saved only when migrate
                    // returns true.
                    preference.restore(null);
                    if (preference.migrate(ctx, version)) preference.save(editor, null);

                    preference.restore(Profile.SCRATCH_KEY);
                    if (preference.migrate(ctx, version)) preference.save(editor, Profile.SCRATCH_KEY);
                }
            }
        }

        version = 2;

        writeFields(editor);
        editor.commit();
    }

    /**
     * Writes the same keys that fromPreferences reads; setting values are not touched here.
     */
    private void writeFields(SharedPreferences.Editor editor) {
        editor.putString(TITLE_KEY, title);
        editor.putBoolean(ACTIVE_KEY, active);
        editor.putBoolean(DEFAULT_KEY, defaultProfile);
        editor.putLong(ACTIVATED_KEY, activatedAt);
        editor.putInt(FREQUENCY_KEY, frequency);
        editor.putInt(COLOR_KEY, color);
        editor.putBoolean(SHOW_ON_WIDGET_KEY, showOnWidget);
        editor.putInt(PRIORITY_KEY, priority);
        editor.putInt(VERSION_KEY, version);
    }

    /**
     * Equality and hashCode depend on name alone, so two objects read for the same profile match,
     * for example as map keys.
     */
    @Override
    public final boolean equals(Object o) {
        return this == o || name.equals(((Profile) o).name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    /**
     * Returns the title, which is null when none was stored.
     */
    @Override
    public final String toString() {
        return title;
    }
}
