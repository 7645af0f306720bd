/*
 * Exercises device-setting holders directly, without any screen. Each holder is made active and
 * applied, then saved to a shared preference file and restored into a fresh holder. Assertions
 * read the device back through Robolectric's settings, audio, broadcast and started-activity
 * records. The Wi-Fi controller is driven by sent WIFI_STATE_CHANGED broadcasts. The Bluetooth
 * test polls with short sleeps because it waits for the switch-off rather than expecting it at
 * once.
 */
package com.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference2.BasePreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.settings.airplanemode.AirplaneModeToggle;
import com.android.settings.bluetooth.BluetoothStateManager;
import com.android.settings.wifi.WifiController;
import com.android.settings.wifi.WifiPreference;
import com.torrovo.profiles.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The airplane, ring volume and brightness holders' own rules, applied as a profile applies them
 * (the profile job test covers what they share with the other holders); the Wi-Fi screen toggle
 * and the Bluetooth switch-off held back by a call follow the device's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingHoldersTest {

    private Application context;
    private ContentResolver resolver;
    private SharedPreferences file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // All holders in a test share this one file, which saveAndRestore writes and the fresh
        // holder reads.
        file = context.getSharedPreferences("holders", Context.MODE_PRIVATE);
        // Granted up front because the Bluetooth test depends on the call state, which the
        // platform guards with READ_PHONE_STATE.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private void apply(BasePreference holder) {
        // The holder is marked active first, so applyIfActive acts on it as it would for an active
        // profile.
        holder.active = true;
        holder.applyIfActive();
    }

    private <T extends BasePreference> T saveAndRestore(BasePreference holder, T fresh) {
        SharedPreferences.Editor editor = file.edit();
        holder.save(editor, null);
        // commit() writes synchronously, so the values are in the file before the fresh holder
        // restores.
        editor.commit();
        // restore must report success, and the restored holder is returned so its fields can be
        // checked.
        assertTrue(fresh.restore(null));
        return fresh;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiScreenToggleSwitchesAndFollowsTheRadio() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        WifiPreference preference = new WifiPreference(context, null);
        preference.setSummary("Turn on Wi-Fi");
        WifiController controller = new WifiController(context, preference);
        controller.start();
        // With the radio off at the start, the toggle stays enabled and the summary set above is
        // kept.
        assertTrue(preference.isEnabled());
        assertEquals("Turn on Wi-Fi", preference.getSummary());

        // Switching on returns true and turns the radio on, but the toggle stays disabled until a
        // state broadcast arrives.
        assertTrue(controller.onPreferenceChange(Boolean.TRUE));
        assertTrue(wifi.isWifiEnabled());
        assertFalse(preference.isEnabled());
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // idle() delivers the broadcast to the controller's receiver on the main looper before the
        // checks.
        idle();
        assertTrue(preference.isEnabled());
        assertNull(preference.getSummary());
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        idle();
        assertEquals(context.getString(R.string.wifi_stopping), preference.getSummary());
        controller.stop();
    }

    @Test
    public void airplaneToggleWritesAndAnnouncesOnlyAChange() {
        // Airplane mode starts off, so checked true is a change that must be written as 1 and
        // announced.
        Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0);
        AirplaneModeToggle toggle = new AirplaneModeToggle(context, file);
        toggle.checked = true;
        apply(toggle);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        int count = sent.size();
        Intent last = sent.get(count - 1);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, last.getAction());
        // The broadcast's state extra carries the new mode, true for on.
        assertTrue(last.getBooleanExtra("state", false));
        // Applying again while the device is already at 1 must send no further broadcast.
        apply(toggle);
        assertEquals(count, shadowOf(context).getBroadcastIntents().size());
        assertTrue(saveAndRestore(toggle, new AirplaneModeToggle(context, file)).checked);
    }

    @Test
    public void ringVolumeSetsRingAndNotificationStreamsAndKeepsTheRinger() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts in vibrate mode, and setting non-zero stream volumes must not switch
        // it to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        RingVolumeSetting ring = new RingVolumeSetting(context, file);
        ring.volume = 5;
        ring.notificationVolume = 2;
        ring.useRingVolume = false;
        apply(ring);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // useRingVolume false is written as 0 in notifications_use_ring_volume. The -1 default
        // shows up if nothing was written.
        assertEquals(0, Settings.System.getInt(resolver, "notifications_use_ring_volume", -1));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        RingVolumeSetting restored = saveAndRestore(ring, new RingVolumeSetting(context, file));
        assertEquals(5, restored.volume);
        assertEquals(2, restored.notificationVolume);
        assertFalse(restored.useRingVolume);
    }

    @Test
    public void brightnessIsWrittenAndHandedToTheWindowActivity() {
        BrightnessProfileSetting brightness = new BrightnessProfileSetting(context, null, file);
        brightness.brightness = 100;
        apply(brightness);
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        // Applying also writes mode 0, the platform's manual mode. The -1 default makes a missing
        // write fail the check.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("com.torrovo.profiles.profile.APPLY_BRIGHTNESS", started.getAction());
        assertEquals(100, started.getIntExtra("brightness", 0));

        brightness.brightness = 200;
        brightness.brightnessMode = 1;
        // The new level and mode are only saved and restored here, not applied.
        BrightnessProfileSetting restored = saveAndRestore(brightness, new BrightnessProfileSetting(context, null, file));
        assertEquals(200, restored.brightness);
        assertEquals(1, restored.brightnessMode);
    }

    @Test
    public void bluetoothSwitchOffWaitsForTheCallEndAndItsStateStaysReadable() throws Exception {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call state makes the switch-off wait for the call to end.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothStateManager manager = BluetoothStateManager.getInstance(context);
        manager.setBluetoothEnabled(false);
        // the switch waits in the call guard, which listens for the call's end
        for (int i = 0; i < 250 && shadowOf(context).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)); i++)
            Thread.sleep(20);
        // getState runs on its own thread with a five-second limit, so a read that blocks behind
        // the waiting switch-off fails the test instead of hanging it.
        FutureTask<Integer> read = new FutureTask<Integer>(manager::getState);
        new Thread(read).start();
        // The adapter must still report STATE_ON while the call lasts.
        assertEquals(BluetoothAdapter.STATE_ON, (int) read.get(5, TimeUnit.SECONDS));
        assertTrue(adapter.isEnabled());

        // Ending the call and announcing it lets the guard release the held switch-off.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        for (int i = 0; i < 250 && adapter.isEnabled(); i++)
            Thread.sleep(20);
        // The loop above waits up to about five seconds (250 times 20 ms) for the adapter to turn
        // off.
        assertFalse(adapter.isEnabled());
    }
}
