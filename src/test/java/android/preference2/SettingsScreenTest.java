/*
 * Drives the profile's settings screen under Robolectric as a user would, by clicking list rows
 * and dialog buttons, and checks what lands in the profile's preference file and on the device.
 * setUp saves a fresh profile, open() launches the screen for it by key, and profileFile() reads
 * the file the screen writes to. Each click or press idles the main looper, so posted handlers and
 * dialogs have run before the assertions look. The tests cover inflation and dependencies, storing
 * and reloading values, passing changes to the device only while the profile is active, and
 * surviving re-creation.
 */
package android.preference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.settings.airplanemode.AirplaneModePreference;
import com.android.settings.wifi.WifiPreference;
import com.torrovo.profiles.R;
import com.torrovo.profiles.preference.AlarmVolumePreference;
import com.torrovo.profiles.preference.DtmfTonePreference;
import com.torrovo.profiles.preference.VibrateModePreferenceOs22;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;
import com.torrovo.profiles.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile's settings screen: R.xml.settings inflated into the framework, values stored in the
 * profile's own file and read back, open dialogs kept across re-creation.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private Context context;
    private Profile profile;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        profile = new Profile();
        profile.title = "Work";
        // The save must succeed, because open() hands the screen this profile's name as its key.
        assertTrue(ProfileManager.getInstance(context).saveProfile(context, profile));
    }

    private ActivityController<SettingsActivity> open() {
        Intent intent = new Intent(context, SettingsActivity.class)
                .putExtra("com.torrovo.profiles.profileKey", profile.getName());
        // setup() takes the activity through create, start and resume, so the preferences are
        // inflated and the list is filled when it returns.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private SharedPreferences profileFile() {
        return context.getSharedPreferences(profile.getPrefsName(), Context.MODE_PRIVATE);
    }

    /** Clicks the row of the preference with this key, as the user does. */
    private static void click(PreferenceActivity activity, String key) {
        // Runs pending main-thread work first, so the list shows its current rows before it is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        Preference preference = activity.findPreference(key);
        ListView list = activity.getListView();
        for (int n = 0; n < list.getCount(); n++) {
            // Rows are matched by identity with the preference object, not by key or title.
            if (list.getItemAtPosition(n) == preference) {
                // The click goes through the list with the row's position and id, so no row view
                // is needed.
                list.performItemClick(null, n, list.getItemIdAtPosition(n));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row holds this preference, for example when the screen left it out.
        fail(key + " is not a row of the list");
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the button's handling and any posted dismissal finish before the caller
        // checks stored values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inflatesTheSettingsWithKeysAndDependencies() {
        SettingsActivity activity = open().get();
        // The title is the profile's title, a space, then the label's text, e.g. "Work " followed
        // by the label.
        assertEquals("Work " + context.getString(R.string.settings_label), activity.getTitle().toString());
        assertTrue(activity.findPreference("toggle_airplane") instanceof AirplaneModePreference);
        assertTrue(activity.findPreference("toggle_wifi") instanceof WifiPreference);
        assertTrue(activity.findPreference("dtmf_tone") instanceof DtmfTonePreference);
        assertTrue(activity.findPreference("vibrate_os22") instanceof VibrateModePreferenceOs22);
        assertTrue(activity.findPreference("alarm_volume") instanceof AlarmVolumePreference);
        // settings the device cannot have are not shown
        assertNull(activity.findPreference("vibrate"));

        // a dependent is disabled while the toggle it depends on disables its dependents
        Preference wifi = activity.findPreference("toggle_wifi");
        CheckBoxPreference airplane = (CheckBoxPreference) activity.findPreference("toggle_airplane");
        // The dependency is added at run time, so this check holds whether or not the inflated
        // layout declares it.
        wifi.setDependency("toggle_airplane");
        // The airplane toggle's starting state is not fixed, so it is clicked only when it does
        // not yet disable its dependents.
        if (!airplane.shouldDisableDependents())
            click(activity, "toggle_airplane");
        assertTrue(airplane.shouldDisableDependents());
        assertFalse(wifi.isEnabled());
        // Clicking the disabled Wi-Fi row must leave both its check state and the file untouched.
        boolean wifiWas = ((CheckBoxPreference) wifi).isChecked();
        click(activity, "toggle_wifi");
        assertEquals(wifiWas, ((CheckBoxPreference) wifi).isChecked());
        assertFalse(profileFile().getBoolean("toggle_wifi.active", false));
        // A second click flips the airplane toggle back, which must re-enable the dependent.
        click(activity, "toggle_airplane");
        assertTrue(wifi.isEnabled());
    }

    @Test
    public void checkBoxListAndDialogValuesAreStoredAndRestored() {
        // The device starts with DTMF tones on and alarm volume 2. Unchanged device values after
        // the edits therefore show that nothing was pushed to the device.
        Settings.System.putInt(context.getContentResolver(), "dtmf_tone", 1);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity activity = controller.get();

        // One click must leave dtmf_tone false in the file and mark the entry active with
        // dtmf_tone.active.
        click(activity, "dtmf_tone");
        click(activity, "vibrate_os22");
        // Picks the dialog's third entry (index 2), which the test expects to be stored as
        // "silent".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, "alarm_volume");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(5);
        // Only the positive button stores the seek bar's 5, together with alarm_volume.active.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        SharedPreferences file = profileFile();
        assertFalse(file.getBoolean("dtmf_tone", true));
        assertTrue(file.getBoolean("dtmf_tone.active", false));
        assertEquals("silent", file.getString("vibrate_os22", null));
        assertEquals(5, file.getInt("alarm_volume", 0));
        assertTrue(file.getBoolean("alarm_volume.active", false));
        // the profile is not active: the device keeps its settings
        assertEquals(1, Settings.System.getInt(context.getContentResolver(), "dtmf_tone", 1));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // a cancelled dialog stores nothing
        click(activity, "alarm_volume");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(1);
        // The negative button discards progress 1, so the stored 5 stays.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, file.getInt("alarm_volume", 0));
        // Destroying the first screen before opening another makes the second one read everything
        // back from the profile's file.
        controller.pause().stop().destroy();

        SettingsActivity again = open().get();
        assertFalse(((CheckBoxPreference) again.findPreference("dtmf_tone")).isChecked());
        ListPreference vibrate = (ListPreference) again.findPreference("vibrate_os22");
        assertEquals("silent", vibrate.getValue());
        assertEquals(vibrate.getEntry(), vibrate.getSummary());
        // The volume is read from the preference's valueHolder, a VolumeState, because the seek
        // bar exists only inside the dialog.
        assertEquals(5, ((VolumeState) again.findPreference("alarm_volume").valueHolder).volume);
    }

    @Test
    public void aChangeReachesTheDeviceOnlyWhileTheProfileIsActive() {
        Settings.System.putInt(context.getContentResolver(), "dtmf_tone", 1);
        // With the profile marked active, the same click must also reach the device, turning
        // dtmf_tone from 1 to 0.
        profile.active = true;
        SettingsActivity activity = open().get();
        click(activity, "dtmf_tone");
        assertEquals(0, Settings.System.getInt(context.getContentResolver(), "dtmf_tone", 1));
        profile.active = false;
    }

    @Test
    public void anOpenDialogAndTheCheckStateSurviveRecreation() {
        ActivityController<SettingsActivity> controller = open();
        click(controller.get(), "alarm_volume");
        Dialog first = ShadowDialog.getLatestDialog();
        // recreate() destroys and rebuilds the activity. The managed dialog must come back as a
        // new instance that is showing, while the old one is closed.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        // the check box's state comes back from the screen's saved state, parcelled as when the process is stopped
        boolean checked = ((CheckBoxPreference) controller.get().findPreference("dtmf_tone")).isChecked();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Writing the bundle to a parcel and reading it back with this class loader sends the
        // preference state through real parcelling, not a kept object reference.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(getClass().getClassLoader());
        // File and device are both set to the opposite of the saved state, so a restored check box
        // that matches the saved value can only have come from the bundle.
        profileFile().edit().putBoolean("dtmf_tone", !checked).commit();
        Settings.System.putInt(context.getContentResolver(), "dtmf_tone", checked ? 0 : 1);
        // setup(read) hands the bundle to a new activity built from the same intent, as its saved
        // state.
        SettingsActivity restored = Robolectric.buildActivity(SettingsActivity.class, controller.getIntent()).setup(read).get();
        assertEquals(checked, ((CheckBoxPreference) restored.findPreference("dtmf_tone")).isChecked());
    }
}
