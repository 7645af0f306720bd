/*
 * Binds a seek bar to one audio stream: the bar's range is the stream's maximum volume, user drags
 * set the stream volume at once, and a content observer watches the stream's volume setting.
 * Touching the bar makes this the owner's current controller and starts a default sound on the
 * stream. The starting volume is kept for revertVolume, and detach must be called to unregister
 * the observer and release the bar.
 */
package android.preference2;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.widget.SeekBar;

/**
 * Drives one stream's volume from a seek bar while a volume dialog is open: the volume changes
 * live, a sample plays while the bar is touched, and the device volume can be put back.
 */
public class VolumeController implements SeekBar.OnSeekBarChangeListener {

	SeekBar seekBar;
	Context context;
	int streamType;
	private final VolumePreference owner;
	private final AudioManager audioManager;
	private final int originalVolume;
	private int volume;
	private VolumeObserver observer;
	private Ringtone sample;

	public VolumeController(VolumePreference owner, AudioManager audioManager, SeekBar seekBar, int streamType, int volume) {
		this.owner = owner;
		this.context = owner.getContext();
		this.audioManager = audioManager;
		this.seekBar = seekBar;
		this.streamType = streamType;
		this.volume = volume;
		// Read before any change, so revertVolume restores the level from before the dialog
		// opened.
		originalVolume = audioManager.getStreamVolume(streamType);
		seekBar.setMax(audioManager.getStreamMaxVolume(streamType));
		seekBar.setProgress(volume);
		seekBar.setOnSeekBarChangeListener(this);
		observer = new VolumeObserver(this, new Handler());
		// VOLUME_SETTINGS is indexed by stream type, so streamType must be within its bounds; the
		// observer is only unregistered in detach.
		context.getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS[streamType]), false, observer);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		volume = progress;
		// Programmatic progress changes only update the held volume; only user drags reach the
		// audio manager, with flags 0 so no volume UI appears.
		if (fromUser)
			audioManager.setStreamVolume(streamType, progress, 0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		owner.replaceController(this);
		if (sample == null) {
			// Example: STREAM_ALARM plays the default alarm sound; streams other than notification
			// and alarm use the default ringtone.
			final Uri uri = streamType == AudioManager.STREAM_NOTIFICATION ? Settings.System.DEFAULT_NOTIFICATION_URI
					: streamType == AudioManager.STREAM_ALARM ? Settings.System.DEFAULT_ALARM_ALERT_URI
							: Settings.System.DEFAULT_RINGTONE_URI;
			// Looked up once per controller; a null ringtone means no sample is played.
			sample = RingtoneManager.getRingtone(context, uri);
			if (sample != null)
				sample.setStreamType(streamType);
		}
		if (sample != null && !sample.isPlaying())
			sample.play();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public int getVolume() {
		return volume;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	/**
	 * Puts back the device volume the stream had when the controller was made.
	 */
	public void revertVolume() {
		audioManager.setStreamVolume(streamType, originalVolume, 0);
	}

	public void stopSample() {
		if (sample != null)
			sample.stop();
	}

	/**
	 * Stops the sample and lets go of the seek bar and the volume setting.
	 */
	public void detach() {
		stopSample();
		if (observer != null) {
			context.getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(null);
			seekBar = null;
		}
	}
}
