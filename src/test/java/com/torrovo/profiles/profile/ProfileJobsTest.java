/*
 * Runs the profile jobs through their activities: ProfilesActivity's menu and context menu,
 * SettingsActivity opened from a row, and activation from a row's context menu. Helpers perform
 * the UI steps and idle the main looper, so posted list and dialog updates land before the next
 * step. fillAndOk handles the title dialog and colour wheel, contextMenu a long-press choice, and
 * clickRow and seekAndOk the settings rows. profile() writes settings straight into a profile's
 * preference file. device() snapshots the device state into a sorted map, and with() derives
 * expected maps from it, so the last test compares whole device states.
 */
package com.torrovo.profiles.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.preference.ProfilePreference;
import com.torrovo.profiles.settings.SettingsActivity;
import com.torrovo.profiles.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The profile jobs from where the app starts them: the profile list (tab1) and its dialogs, a
 * profile's settings screen, and a profile switched on and off from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private Context ctx;
    private ProfileManager manager;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        manager = ProfileManager.getInstance(ctx);
        // Reloads the stored profiles into the shared ProfileManager before each test.
        manager.reload(ctx, false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both times are now and the meta state is 0, so the event is a plain touch at (x, y) in
        // the view's coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Types the title, optionally picks red on the colour ring, and presses OK. */
    private static void fillAndOk(ProfilesActivity activity, String title, boolean red) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.profile_dialog_title_edit)).setText(title);
        if (red) {
            dialog.findViewById(R.id.chip).performClick();
            // The chip opened a second dialog, now the latest one; the wheel is the first child of
            // its content view.
            View wheel = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            touch(wheel, MotionEvent.ACTION_DOWN, 180, 100); // the ring at angle 0: red
            touch(wheel, MotionEvent.ACTION_UP, 180, 100);
            touch(wheel, MotionEvent.ACTION_DOWN, 100, 100); // the centre confirms
            touch(wheel, MotionEvent.ACTION_UP, 100, 100);
        }
        // OK is pressed whatever the title; in the empty-title case, the dialog itself must
        // decline to save.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> rows(ProfilesActivity activity) {
        idle();
        ListView list = activity.getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(String.valueOf(((ProfilePreference) list.getItemAtPosition(i)).getTitle()));
        return titles;
    }

    /** Long-presses the row and picks the context menu item with this text. */
    private static void contextMenu(ProfilesActivity activity, int row, int text) {
        ListView list = activity.getListView();
        idle();
        // showContextMenuForChild must return true; the menu then appears as the latest
        // AlertDialog, whose items are matched by text.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        int item = 0;
        // Matching by text keeps the test independent of menu order. The text must be present,
        // because the loop has no other stop.
        while (!String.valueOf(items.getItemAtPosition(item)).equals(activity.getString(text)))
            item++;
        shadowOf(menu).clickOnItem(item);
        idle();
    }

    @Test
    public void profilesListCreatesRenamesAndDeletes() {
        ActivityController<ProfilesActivity> screen = Robolectric.buildActivity(ProfilesActivity.class).setup();
        ProfilesActivity activity = screen.get();
        // Menu item 2 opens the title dialog that fillAndOk fills in.
        shadowOf(activity).clickMenuItem(2);
        fillAndOk(activity, "Work", true);
        Profile work = manager.findProfileByTitle("Work");
        // 0xffff0000 is opaque red, the colour picked on the wheel.
        assertEquals(0xffff0000, work.color);
        assertTrue(work.showOnWidget);
        assertEquals("Profile 'Work' created", ShadowToast.getTextOfLatestToast());
        // Creating a profile also opens its settings screen, keyed by the profile's name rather
        // than its title.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(work.getName(), settings.getStringExtra("com.torrovo.profiles.profileKey"));

        shadowOf(activity).clickMenuItem(2);
        fillAndOk(activity, "alpha", false);
        assertEquals(Profile.DEFAULT_COLOR, manager.findProfileByTitle("alpha").color);
        // alpha sorts before Work although 'W' comes before 'a' in character code, so the list
        // order ignores case.
        assertEquals(Arrays.asList("alpha", "Work"), rows(activity));

        // an empty name saves nothing
        shadowOf(activity).clickMenuItem(2);
        fillAndOk(activity, "", false);
        // Still two profiles: Work and alpha.
        assertEquals(2, manager.getProfiles().size());

        contextMenu(activity, 0, R.string.profile_context_menu_rename);
        EditText title = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.profile_dialog_title_edit);
        assertEquals("alpha", title.getText().toString());
        fillAndOk(activity, "zulu", false);
        assertEquals("Profile 'zulu' updated", ShadowToast.getTextOfLatestToast());
        // the row is retitled in place; the list is sorted again when the screen comes back
        assertEquals(Arrays.asList("zulu", "Work"), rows(activity));
        screen.pause().resume();
        // After pause and resume the list is sorted again, so Work now precedes zulu.
        assertEquals(Arrays.asList("Work", "zulu"), rows(activity));

        Profile zulu = manager.findProfileByTitle("zulu");
        // The profile's settings file is named after getPrefsName in the settings directory;
        // deleting the profile must remove it.
        File file = new File(ProfileStorage.getSettingsDir(ctx), zulu.getPrefsName() + ".xml");
        assertTrue(file.exists());
        // Row 1 is zulu after the new sort.
        contextMenu(activity, 1, R.string.profile_context_menu_delete);
        assertEquals("Profile 'zulu' deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Work"), rows(activity));
        assertFalse(file.exists());
    }

    /** Clicks the row of the preference with this key. */
    private static void clickRow(android.preference2.PreferenceActivity activity, String key) {
        idle();
        Object preference = activity.findPreference(key);
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == preference) list.performItemClick(null, i, i);
        idle();
    }

    private static void seekAndOk(int seekbar, int progress) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(seekbar)).setProgress(progress);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsScreenStoresEditsInTheProfileFileAndSummary() throws Exception {
        // Makes any AsyncTask the screens start run inline, so its work is done before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // A 4x4 bitmap gives the wallpaper row a current wallpaper to store in the profile.
        WallpaperManager.getInstance(ctx).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Sound effects start on, so clicking that row leaves the stored value false.
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
        Profile home = new Profile();
        home.title = "Home";
        assertTrue(manager.saveProfile(ctx, home));
        ActivityController<ProfilesActivity> profiles = Robolectric.buildActivity(ProfilesActivity.class).setup();
        ListView rows = profiles.get().getListView();
        idle();
        // Clicking the first row starts SettingsActivity; the screen is built from the intent the
        // list activity sent.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ActivityController<SettingsActivity> screen =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(profiles.get()).getNextStartedActivity()).setup();
        SettingsActivity settings = screen.get();

        clickRow(settings, "sound_effects");
        clickRow(settings, "screen_timeout");
        // Item 3 of the timeout list is stored as "120000" milliseconds, which is two minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 2 minutes
        clickRow(settings, "ring_volume");
        seekAndOk(R.id.seekbar, 5);
        clickRow(settings, "brightness");
        // Progress 97 ends up stored as 100, which the row summary later shows as 39%.
        seekAndOk(R.id.seekbar, 97);
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        clickRow(settings, "ringtone");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Delivers the result the ringtone picker would return, with the chosen URI as its extra.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        clickRow(settings, "wallpaper");
        Intent wallpaper = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SET_WALLPAPER, wallpaper.getAction());
        // The result carries no data. The stored value is then a file name in the wallpapers
        // location, checked below.
        shadowOf(settings).receiveResult(wallpaper, Activity.RESULT_OK, null);
        idle();

        SharedPreferences file = ctx.getSharedPreferences(home.getPrefsName(), Context.MODE_PRIVATE);
        // Each edited row marks its key active with a ".active" entry, while its value sits under
        // the plain key.
        for (String key : new String[] {"sound_effects", "screen_timeout", "ring_volume", "brightness", "ringtone", "wallpaper"})
            assertTrue(key, file.getBoolean(key + ".active", false));
        assertFalse(file.getBoolean("sound_effects", true));
        assertEquals("120000", file.getString("screen_timeout", null));
        assertEquals(5, file.getInt("ring_volume", 0));
        assertEquals(100, file.getInt("brightness", 0));
        assertEquals(tone.toString(), file.getString("ringtone", null));
        assertTrue(new File(FileUtils.getWallpapersLocation(ctx), file.getString("wallpaper", "none")).isFile());

        // back on the list, the row shows the edited settings
        screen.pause();
        profiles.pause().resume();
        idle();
        // The summary lists the settings in its own order, not the order they were edited, and
        // leaves the ringtone out.
        assertEquals("Audible selection:Off, Wallpaper, Screen timeout:2 minutes, Brightness:39%, Ringer volume:5",
                ((TextView) rows.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    private Profile profile(String title, Object... keysAndValues) {
        Profile profile = new Profile();
        profile.title = title;
        assertTrue(manager.saveProfile(ctx, profile));
        SharedPreferences.Editor editor = ctx.getSharedPreferences(profile.getPrefsName(), Context.MODE_PRIVATE).edit();
        // Keys and values come in pairs, and an odd count reads past the array's end. Each key is
        // marked active and its value is stored with the put method matching its type.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            editor.putBoolean(key + ".active", true);
            if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putString(key, (String) value);
        }
        editor.commit();
        return profile;
    }

    /** What the device holds now; Bluetooth is awaited, as the switch runs on its own thread. */
    private Map<String, Object> device(boolean bluetoothOn) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Polls at most 100 times, 20 ms apart, for about 2 s in all, then records whatever state
        // Bluetooth has. A timeout shows up as a mismatch in the compared maps.
        for (int i = 0; i < 100 && adapter.isEnabled() != bluetoothOn; i++)
            Thread.sleep(20);
        idle();
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // A TreeMap keeps keys ordered, so a failed comparison prints both states in the same
        // order.
        Map<String, Object> state = new TreeMap<String, Object>();
        int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM,
                AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM};
        for (int stream : streams)
            state.put("stream" + stream, audio.getStreamVolume(stream));
        state.put("ringer", audio.getRingerMode());
        state.put("vibrate", audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
        state.put("ringtone", RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE));
        state.put("notification", RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));
        state.put("wifi", ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        state.put("bluetooth", adapter.isEnabled());
        state.put("speaker", audio.isSpeakerphoneOn());
        for (String setting : new String[] {"vibrate_in_silent", Settings.System.AIRPLANE_MODE_ON,
                Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_OFF_TIMEOUT, "dtmf_tone",
                Settings.System.SOUND_EFFECTS_ENABLED, Settings.System.ACCELEROMETER_ROTATION})
            state.put(setting, Settings.System.getInt(ctx.getContentResolver(), setting, -1));
        return state;
    }

    /**
     * Returns a changed copy, so the map passed in stays usable as a baseline.
     */
    private static Map<String, Object> with(Map<String, Object> state, Object... keysAndValues) {
        Map<String, Object> changed = new TreeMap<String, Object>(state);
        for (int i = 0; i < keysAndValues.length; i += 2)
            changed.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return changed;
    }

    @Test
    public void aProfileSwitchedFromItsRowReachesTheDeviceAndItsEndRestoresIt() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Streams 0 to STREAM_NOTIFICATION cover all six streams that device() reads, each
        // starting at volume 3.
        for (int stream = 0; stream <= AudioManager.STREAM_NOTIFICATION; stream++)
            audio.setStreamVolume(stream, 3, 0);
        // The baseline tones end in 10 and 11, unlike the profile's tone ending in 1, so the
        // change is visible.
        RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE, Uri.parse(tone + "0"));
        RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(tone + "1"));
        ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Object[] settings = {"vibrate_in_silent", 0, Settings.System.AIRPLANE_MODE_ON, 0, Settings.System.SCREEN_BRIGHTNESS, 150,
                Settings.System.SCREEN_OFF_TIMEOUT, 60000, "dtmf_tone", 1, Settings.System.SOUND_EFFECTS_ENABLED, 1,
                Settings.System.ACCELEROMETER_ROTATION, 1};
        for (int i = 0; i < settings.length; i += 2)
            Settings.System.putInt(ctx.getContentResolver(), (String) settings[i], (Integer) settings[i + 1]);
        // Bluetooth is expected to be off at the start.
        Map<String, Object> before = device(false);
        // Home sets every value device() reads. With notifications_use_ring_volume false, the
        // notification volume can differ from the ring volume. silent together with vibrate
        // "always" gives ringer vibrate and vibrate_in_silent 1.
        Profile home = profile("Home", "ring_volume", 6, "notifications_volume", 4, "notifications_use_ring_volume", false,
                "alarm_volume", 5, "media_volume", 7, "voice_call_volume", 2, "system_volume", 1, "silent", true,
                "vibrate_os22", "always", "ringtone", tone.toString(), "notification_sound", tone.toString(),
                "toggle_wifi", true, "toggle_bluetooth", true, "toggle_airplane", true, "brightness", 80,
                "screen_timeout", "600000", "dtmf_tone", false, "sound_effects", false, "accelerometer", false,
                "speakerphone", true);
        // Night shares only the ring volume, notification volume and screen timeout with Home.
        Profile night = profile("Night", "ring_volume", 1, "notifications_volume", 1, "screen_timeout", "15000");
        ProfilesActivity activity = Robolectric.buildActivity(ProfilesActivity.class).setup().get();

        // Rows are sorted by title, so row 0 is Home and row 1 is Night.
        contextMenu(activity, 0, R.string.profile_context_menu_activate);
        assertTrue(home.active);
        Map<String, Object> expected = with(before,
                "stream" + AudioManager.STREAM_RING, 6, "stream" + AudioManager.STREAM_NOTIFICATION, 4,
                "stream" + AudioManager.STREAM_ALARM, 5, "stream" + AudioManager.STREAM_MUSIC, 7,
                "stream" + AudioManager.STREAM_VOICE_CALL, 2, "stream" + AudioManager.STREAM_SYSTEM, 1,
                "ringer", AudioManager.RINGER_MODE_VIBRATE, "vibrate", 1, "vibrate_in_silent", 1, "ringtone", tone,
                "notification", tone, "wifi", true, "bluetooth", true, Settings.System.AIRPLANE_MODE_ON, 1,
                Settings.System.SCREEN_BRIGHTNESS, 80, Settings.System.SCREEN_OFF_TIMEOUT, 600000, "dtmf_tone", 0,
                Settings.System.SOUND_EFFECTS_ENABLED, 0, Settings.System.ACCELEROMETER_ROTATION, 0, "speaker", true);
        // Home turns Bluetooth on, so device() waits until it reads as enabled.
        assertEquals(expected, device(true));

        // a second profile of the same priority switched on later takes the settings it shares
        contextMenu(activity, 1, R.string.profile_context_menu_activate);
        Object[] nightOnDevice = {"stream" + AudioManager.STREAM_RING, 1, "stream" + AudioManager.STREAM_NOTIFICATION, 1,
                Settings.System.SCREEN_OFF_TIMEOUT, 15000};
        assertTrue(night.active);
        assertEquals(with(expected, nightOnDevice), device(true));
        // switching the first one off keeps them and hands the originals on
        contextMenu(activity, 0, R.string.profile_context_menu_deactivate);
        assertFalse(home.active);
        // Home's other settings return to the baseline while Night's three values remain.
        assertEquals(with(before, nightOnDevice), device(false));
        contextMenu(activity, 1, R.string.profile_context_menu_deactivate);
        // Switching off the last active profile brings back the full original state.
        assertEquals(before, device(false));
        assertFalse(manager.hasActiveProfiles());
    }
}
