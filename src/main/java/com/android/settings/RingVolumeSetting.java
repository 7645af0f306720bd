/*
 * A profile value for the ring stream volume that also carries the notification volume and whether
 * notifications follow the ring volume. Both reading (setValue) and applying (apply) switch the
 * ringer to normal mode for the duration and put the earlier mode back in a finally block, even
 * when an exception is thrown. On top of whatever the base class saves, it writes
 * notifications_use_ring_volume and notifications_volume entries, each suffixed with .subKey when
 * one is given.
 */
package com.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.VolumeState;
import android.provider.Settings;

import com.torrovo.profiles.R;

public final class RingVolumeSetting extends VolumeState {
    int notificationVolume;
    boolean useRingVolume;

    public RingVolumeSetting(Context context) {
        this("ring_volume", context, null);
    }

    public RingVolumeSetting(Context context, SharedPreferences prefs) {

        this("ring_volume", context, prefs);
    }

    private RingVolumeSetting(String baseKey, Context context, SharedPreferences prefs) {
        super(baseKey, context, R.string.ring_volume_title);
        streamType = AudioManager.STREAM_RING;
        preferences = prefs;
    }

    /**
     * Returns null unless the ring_volume active flag is set. The holder it returns is filled from
     * the current system state by setValue, not from the stored profile values.
     */
    public static RingVolumeSetting loadIfActive(Context context, SharedPreferences prefs) {
        if (!prefs.getBoolean("ring_volume.active", false)) {
            return null;
        }
        RingVolumeSetting r = new RingVolumeSetting(context, prefs);
        r.active = true;
        r.setValue(null);
        return r;
    }

    /**
     * A normal ringer mode is left alone, since switchToNormal did not change it.
     */
    private void restoreRingerMode(int ringerMode) {
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(ringerMode);
        }
    }

    private int switchToNormal() {
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        return ringerMode;
    }

    @Override
    public final void save(SharedPreferences.Editor editor, String subKey) {
        super.save(editor, subKey);
        if (subKey != null) {
            editor.putBoolean("notifications_use_ring_volume." + subKey, useRingVolume);
            editor.putInt("notifications_volume." + subKey, notificationVolume);
        } else {
            editor.putBoolean("notifications_use_ring_volume", useRingVolume);
            editor.putInt("notifications_volume", notificationVolume);
        }
    }

    @Override
    public final void setValue(Object value) {
        int ringerMode = switchToNormal();
        try {
            super.setValue(value);
            // A missing system entry means notifications follow the ring volume.
            useRingVolume = Settings.System.getInt(context.getContentResolver(),
                    "notifications_use_ring_volume", 1) == 1;
            notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        } finally {
            restoreRingerMode(ringerMode);
        }
    }

    @Override
    public final boolean restore(String subKey) {
        if (!super.restore(subKey)) {
            return false;
        }

        String keyUseSame = (subKey != null ? "notifications_use_ring_volume." + subKey
                : "notifications_use_ring_volume");
        String keyVolume = (subKey != null ? "notifications_volume." + subKey
                : "notifications_volume");
        // Missing saved keys give false and 0, unlike setValue, whose default is to follow the
        // ring volume.
        useRingVolume = preferences.getBoolean(keyUseSame, false);
        notificationVolume = preferences.getInt(keyVolume, 0);

        return true;
    }

    @Override
    protected final void apply() {
        final int ringerMode = switchToNormal();
        try {
            Settings.System.putInt(context.getContentResolver(),
                    "notifications_use_ring_volume", useRingVolume ? 1 : 0);
            try {
                // Pauses 50 ms between writing the flag and setting the volumes. An interruption
                // ends the pause early and is otherwise ignored.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            super.apply();
            // When notifications follow the ring volume they get the ring level set by
            // super.apply; otherwise they get the stored level. Flags of 0 request no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, useRingVolume ? volume : notificationVolume, 0);
        } finally {
            restoreRingerMode(ringerMode);
        }
    }

}
