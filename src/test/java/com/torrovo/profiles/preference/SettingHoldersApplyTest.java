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
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference2.BasePreference;
import android.preference2.BooleanPreference;
import android.preference2.VolumeState;
import android.provider.Settings;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.preference.items.VoiceCallVolumePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Each kind of profile setting holder, applied as a profile applies it (active, applyIfActive),
 * changes the device, and keeps its value through save and restore in the profile's file.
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
        holder.save(editor, null);
        editor.commit();
        assertTrue(fresh.restore(null));
        assertTrue(fresh.active);
        return fresh;
    }

    @Test
    public void checkBoxesWriteTheirSystemSetting() {
        BooleanPreference[][] holders = {
                {new DtmfTonePreference.ValueHolder(context), new DtmfTonePreference.ValueHolder(context, file)},
                {new OrientPreference.ValueHolder(context), new OrientPreference.ValueHolder(context, file)},
                {new PulseNotificationPreference.ValueHolder(context),
                        new PulseNotificationPreference.ValueHolder(context, file)},
                {new SoundEffectsPreference.ValueHolder(context), new SoundEffectsPreference.ValueHolder(context, file)}};
        String[] settings = {"dtmf_tone", Settings.System.ACCELEROMETER_ROTATION, "notification_light_pulse",
                Settings.System.SOUND_EFFECTS_ENABLED};
        for (int i = 0; i < holders.length; i++) {
            for (boolean on : new boolean[] {true, false}) {
                BooleanPreference holder = holders[i][0];
                holder.checked = on;
                apply(holder);
                assertEquals(settings[i], on ? 1 : 0, Settings.System.getInt(resolver, settings[i], -1));
                holder.checked = !on;
                holder.setValue(null);
                assertEquals(settings[i], on, holder.checked);
                assertEquals(settings[i], on, saveAndRestore(holder, holders[i][1]).checked);
            }
        }
    }

    @Test
    public void screenTimeoutIsWrittenAndShownByItsEntry() {
        ScreenTimeoutPreference.ValueHolder holder = new ScreenTimeoutPreference.ValueHolder(context);
        holder.value = "120000";
        apply(holder);
        assertEquals(120000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        ScreenTimeoutPreference.ValueHolder restored =
                saveAndRestore(holder, new ScreenTimeoutPreference.ValueHolder(context, file));
        assertEquals("120000", restored.value);
        assertEquals("Screen timeout:2 minutes", restored.appendSummary(new StringBuffer()).toString());
    }

    @Test
    public void volumesGoToTheirOwnStream() {
        VolumeState[][] holders = {
                {new AlarmVolumePreference.ValueHolder(context), new AlarmVolumePreference.ValueHolder(context, file)},
                {new MediaVolumePreference.ValueHolder(context), new MediaVolumePreference.ValueHolder(context, file)},
                {new SystemVolumePreference.ValueHolder(context), new SystemVolumePreference.ValueHolder(context, file)},
                {new VoiceCallVolumePreference(context), new VoiceCallVolumePreference(context, file)}};
        int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM,
                AudioManager.STREAM_VOICE_CALL};
        for (int i = 0; i < holders.length; i++) {
            for (int stream : streams)
                audio.setStreamVolume(stream, 1, 0);
            holders[i][0].volume = 4;
            apply(holders[i][0]);
            for (int stream : streams)
                assertEquals("stream " + stream, stream == streams[i] ? 4 : 1, audio.getStreamVolume(stream));
            assertEquals(4, saveAndRestore(holders[i][0], holders[i][1]).volume);
        }
    }

    @Test
    public void ringerHoldersSetTheRingerMode() {
        SilentModePreferenceOS22.ValueHolder silent = new SilentModePreferenceOS22.ValueHolder(context);
        silent.checked = true;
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
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("never", saveAndRestore(vibrate, new VibrateModePreferenceOs22.ValueHolder(context, file)).value);

        silent.checked = false;
        apply(silent);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        SpeakerphonePreference.ValueHolder speaker = new SpeakerphonePreference.ValueHolder(context);
        speaker.checked = true;
        apply(speaker);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(saveAndRestore(speaker, new SpeakerphonePreference.ValueHolder(context, file)).checked);
    }

    @Test
    public void notificationSoundIsRestoredAndApplied() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        file.edit().putString("notification_sound", sound.toString()).putBoolean("notification_sound.active", true)
                .commit();
        NotifTonePreference.ValueHolder holder = new NotifTonePreference.ValueHolder(context, file);
        assertTrue(holder.restore(null));
        holder.applyIfActive();
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void autoSyncSwitchesMasterSync() {
        for (boolean on : new boolean[] {true, false}) {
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
        Environment2.locationChanged = true;
        try {
            data.checked = true;
            apply(data);
            mode.value = "1";
            apply(mode);
        } finally {
            Environment2.locationChanged = false;
        }
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent request = sent.get(sent.size() - 2);
        assertEquals("com.android.settings.widget.SettingsAppWidgetProvider", request.getComponent().getClassName());
        assertEquals("custom:5", request.getDataString());
        Intent network = sent.get(sent.size() - 1);
        assertEquals("com.android.internal.telephony.MODIFY_NETWORK_MODE", network.getAction());
        assertEquals(1, network.getIntExtra("networkMode", -1));
        NetworkModePreference.ValueHolder restored =
                saveAndRestore(mode, new NetworkModePreference.ValueHolder(context, file));
        assertEquals("network_mode:1", restored.appendSummary(new StringBuffer()).toString());
    }
}
