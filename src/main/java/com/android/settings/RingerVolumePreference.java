/*
 * A ring volume dialog preference that adds a seek bar for the notification stream and a checkbox
 * tying notification volume to ring volume. While the dialog is open, the system
 * notifications_use_ring_volume flag is set to the profile's choice and the earlier value is kept.
 * That earlier value is written back unless the dialog closes positively while the setting is
 * active. On a positive close, the notification level and checkbox state go into the
 * RingVolumeSetting holder and are persisted, then applied if the setting was active. The
 * notification controller is detached on close or destroy.
 */
package com.android.settings;

import android.content.Context;
import android.media.AudioManager;
import android.preference2.VolumeController;
import android.preference2.VolumePreference;
import android.preference2.VolumeState;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrovo.profiles.R;

public class RingerVolumePreference extends VolumePreference implements CompoundButton.OnCheckedChangeListener {

    /**
     * The notification seek bar controller. It is null outside a bound dialog, and onDialogClosed
     * reads a null value as already released.
     */
    private VolumeController volumeSeekHelper;
    private CheckBox sameVolumeBox;
    private TextView titleView;
    /**
     * The system flag as it was at bind time, defaulting to 1.
     */
    private int previousUseRingVolume;

    public RingerVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDefaultStream();
        setDialogLayoutResource(R.layout.preference_dialog_ringervolume);
    }

    private void unbind() {
        if (volumeSeekHelper != null) {
            volumeSeekHelper.detach();
            volumeSeekHelper = null;
        }
    }

    @Override
    protected final void replaceController(VolumeController controller) {
        super.replaceController(controller);
        // Whenever a different controller becomes current, the notification controller's sample is
        // stopped.
        if (volumeSeekHelper != null && controller != volumeSeekHelper) {
            volumeSeekHelper.stopSample();
        }
    }

    @Override
    protected final void onBindDialogView(View layout) {
        super.onBindDialogView(layout);

        boolean useRingVolume = ((RingVolumeSetting) valueHolder).useRingVolume;
        // bind to the preference
        sameVolumeBox = (CheckBox) layout.findViewById(R.id.same_notification_volume);
        sameVolumeBox.setOnCheckedChangeListener(this);
        sameVolumeBox.setChecked(useRingVolume);

        // create the controller
        SeekBar seekbar = (SeekBar) layout.findViewById(R.id.notification_volume_seekbar);
        volumeSeekHelper = new VolumeController(this,
                getAudioManager(), seekbar, AudioManager.STREAM_NOTIFICATION,
                ((RingVolumeSetting) valueHolder).notificationVolume);

        titleView = (TextView) layout.findViewById(R.id.notification_volume_title);
        // The notification controls are hidden when notifications follow the ring volume.
        setVolumeControlsVisible(!useRingVolume);

        previousUseRingVolume = Settings.System.getInt(getContext().getContentResolver(),
                "notifications_use_ring_volume", 1);
        // The flag is written to the system right away rather than on a positive close.
        // onDialogClosed puts the earlier value back when needed.
        Settings.System.putInt(getContext().getContentResolver(),
                "notifications_use_ring_volume", useRingVolume ? 1 : 0);
    }

    @Override
    protected final VolumeState createValueHolder() {
        return new RingVolumeSetting(getContext());
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {

        boolean wasActive = isSettingActive();
        // The earlier state is restored on cancel and also on a positive close of an inactive
        // setting. Only a positive close while active keeps the live state.
        boolean restoreOldValue = !(positiveResult && wasActive);
        if (restoreOldValue) {
            Settings.System.putInt(getContext().getContentResolver(),
                    "notifications_use_ring_volume", previousUseRingVolume);
        }
        super.onDialogClosed(positiveResult);

        // The helper is already released, for example by onDestroy.
        if (volumeSeekHelper == null) {
            return;
        }
        // These are read from the controller before unbind clears it.
        if (positiveResult) {
            ((RingVolumeSetting) valueHolder).notificationVolume = volumeSeekHelper.getVolume();
            ((RingVolumeSetting) valueHolder).useRingVolume = sameVolumeBox.isChecked();
            persistSetting();
            if (wasActive) {
                ((RingVolumeSetting) valueHolder).applyIfActive();
            }
        }

        // Puts the notification stream back to its level from before the dialog.
        if (restoreOldValue) {
            volumeSeekHelper.revertVolume();
        }

        unbind();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        unbind();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setVolumeControlsVisible(!isChecked);
    }

    private void setVolumeControlsVisible(boolean visible) {
        // setChecked in onBindDialogView fires the checkbox callback before the controller exists,
        // so that call does nothing here. The explicit call made after the controller is created
        // applies the visibility instead.
        if (volumeSeekHelper != null) {
            volumeSeekHelper.getSeekBar().setVisibility(visible ? View.VISIBLE : View.GONE);
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
