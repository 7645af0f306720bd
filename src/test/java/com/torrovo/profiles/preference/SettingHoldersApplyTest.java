/*
 * Drives each setting holder the way a profile does: apply marks it active and calls
 * applyIfActive. The test reads the effect back from Settings.System, AudioManager,
 * ContentResolver or the sent broadcasts. saveAndRestore then writes the holder into one shared
 * preferences file and restores a second holder built on that file. It checks that the value
 * survived and that the restored holder reads as active. Static state the holders read,
 * Environment2.cmBasedFirmware, is reset in finally so it cannot leak into other tests.
 */
package com.torrovo.profiles.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.BasePreference;
import android.provider.Settings;

import com.torrovo.profiles.manager.rulesengine.Environment2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Setting holders that the profile job test does not reach, and the ringer's branches, applied as a
 * profile applies them (active, applyIfActive): each changes the device and keeps its value through
 * save and restore in the profile's file.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingHoldersApplyTest {

    private Application context;
    private ContentResolver resolver;
    private AudioManager audio;
    private SharedPreferences file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        file = context.getSharedPreferences("holders", Context.MODE_PRIVATE);
    }

    private void apply(BasePreference holder) {
        holder.active = true;
        holder.applyIfActive();
    }

    /** Stores the holder in the file and restores the fresh holder (built on the file) from it. */
    private <T extends BasePreference> T saveAndRestore(BasePreference holder, T fresh) {
        SharedPreferences.Editor editor = file.edit();
        // Both holders use the same file; commit finishes the write before restore reads it.
        holder.save(editor, null);
        editor.commit();
        // restore must report success and mark the holder active before its value is compared.
        assertTrue(fresh.restore(null));
        assertTrue(fresh.active);
        return fresh;
    }

    @Test
    public void pulseNotificationWritesItsSystemSetting() {
        PulseNotificationPreference.ValueHolder holder = new PulseNotificationPreference.ValueHolder(context);
        for (boolean on : new boolean[] {true, false}) {
            holder.checked = on;
            apply(holder);
            // A missing setting reads as -1, so the assertion also fails if nothing was written.
            assertEquals(on ? 1 : 0, Settings.System.getInt(resolver, "notification_light_pulse", -1));
            holder.checked = !on;
            // setValue(null) reloads from the device. checked was just set to the opposite, so it
            // must come back as the value applied.
            holder.setValue(null);
            assertEquals(on, holder.checked);
            assertEquals(on, saveAndRestore(holder, new PulseNotificationPreference.ValueHolder(context, file)).checked);
        }
    }

    /** Ticked, the lock screen stays on: the row's title says so. */
    @Test
    public void lockScreenRowSaysWhatItsTickDoes() {
        LockScreenPreference.ValueHolder lock = new LockScreenPreference.ValueHolder(context);
        lock.checked = true;
        apply(lock);
        assertEquals("Enable lock screen:On", lock.appendSummary(new StringBuffer()).toString());
    }

    @Test
    public void ringerHoldersSetTheRingerMode() {
        SilentModePreferenceOS22.ValueHolder silent = new SilentModePreferenceOS22.ValueHolder(context);
        silent.checked = true;
        // The same checked holder gives two ringer modes: vibrate_in_silent 0 leads to
        // RINGER_MODE_SILENT and 1 to RINGER_MODE_VIBRATE.
        Settings.System.putInt(resolver, "vibrate_in_silent", 0);
        apply(silent);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Settings.System.putInt(resolver, "vibrate_in_silent", 1);
        apply(silent);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(saveAndRestore(silent, new SilentModePreferenceOS22.ValueHolder(context, file)).checked);

        // "never" vibrates in silent mode: a muted ringer turns silent
        VibrateModePreferenceOs22.ValueHolder vibrate = new VibrateModePreferenceOs22.ValueHolder(context);
        vibrate.value = "never";
        apply(vibrate);
        assertEquals(0, Settings.System.getInt(resolver, "vibrate_in_silent", -1));
        // The ringer was left in vibrate by the silent holder above; writing 0 moves it to silent.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("never", saveAndRestore(vibrate, new VibrateModePreferenceOs22.ValueHolder(context, file)).value);

        silent.checked = false;
        apply(silent);
        // The unchecked silent holder, once applied, sets RINGER_MODE_NORMAL.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        SpeakerphonePreference.ValueHolder speaker = new SpeakerphonePreference.ValueHolder(context);
        speaker.checked = true;
        apply(speaker);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(saveAndRestore(speaker, new SpeakerphonePreference.ValueHolder(context, file)).checked);
    }

    @Test
    public void autoSyncSwitchesMasterSync() {
        for (boolean on : new boolean[] {true, false}) {
            // A fresh holder each round, so the false round does not start from the true round's
            // holder.
            AutoSyncPreference.ValueHolder holder = new AutoSyncPreference.ValueHolder(context);
            holder.checked = on;
            apply(holder);
            assertEquals(on, ContentResolver.getMasterSyncAutomatically());
            assertEquals(on, saveAndRestore(holder, new AutoSyncPreference.ValueHolder(context, file)).checked);
        }
    }

    @Test
    public void mobileDataAndNetworkModeAreRequestedFromThePlatform() {
        MobileDataPreference.ValueHolder data = new MobileDataPreference.ValueHolder(context);
        NetworkModePreference.ValueHolder mode = new NetworkModePreference.ValueHolder(context);
        // The flag is static, so finally puts it back even if apply throws.
        Environment2.cmBasedFirmware = true;
        try {
            data.checked = true;
            apply(data);
            mode.value = "1";
            apply(mode);
        } finally {
            Environment2.cmBasedFirmware = false;
        }
        // The two requests are the last two broadcasts, in the order applied: mobile data first,
        // then network mode.
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent request = sent.get(sent.size() - 2);
        assertEquals("com.android.settings.widget.SettingsAppWidgetProvider", request.getComponent().getClassName());
        assertEquals("custom:5", request.getDataString());
        Intent network = sent.get(sent.size() - 1);
        assertEquals("com.android.internal.telephony.MODIFY_NETWORK_MODE", network.getAction());
        assertEquals(1, network.getIntExtra("networkMode", -1));
        NetworkModePreference.ValueHolder restored =
                saveAndRestore(mode, new NetworkModePreference.ValueHolder(context, file));
        // The restored holder's summary shows the network mode value 1 it was saved with.
        assertEquals("network_mode:1", restored.appendSummary(new StringBuffer()).toString());
    }
}
