/*
 * Volume setting edited in a dialog: binding the dialog view creates a VolumeController over its
 * seek bar and registers for detach events, and closing or detaching tears that controller down
 * again. The chosen volume is kept in the VolumeState value holder and is only written through to
 * the device when this preference's profile is the current one.
 */
package android.preference2;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.torrovo.profiles.R;

public class VolumePreference extends SeekBarPreference implements StateListener {

	private VolumeController volumeController;

	public VolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void unbind() {
		// The listener is removed and the controller nulled, so a detach arriving after the dialog
		// closed finds nothing left to release.
		getPreferenceManager().removeStateListener(this);
		if (volumeController != null) {
			volumeController.detach();
			volumeController = null;
		}
	}

	protected void replaceController(VolumeController controller) {
		if (volumeController != null) {
			if (controller != volumeController)
				volumeController.stopSample();
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		volumeController = new VolumeController(this, getAudioManager(), seekBar, ((VolumeState) valueHolder).streamType,
				((VolumeState) valueHolder).volume);
		getPreferenceManager().addStateListener(this);
	}

	@Override
	protected VolumeState createValueHolder() {
		return new VolumeState(getContext(), getAudioManager(), getStreamType());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (volumeController != null) {
			// Read before persisting: a positive close always marks the setting active and stores
			// the chosen volume, but only the current profile keeps it live; in every other case
			// the controller restores the previous volume.
			boolean active = isCurrentProfile();
			if (positiveResult) {
				((VolumeState) valueHolder).volume = volumeController.getVolume();
				setActive(true);
				updateSummary();
				if (active)
					((VolumeState) valueHolder).persist();
			}
			if (!positiveResult || !active)
				volumeController.revertVolume();
		}
		unbind();
	}

	@Override
	public void onDetached() {
		unbind();
	}

	public final void setDefaultStream() {
		((VolumeState) valueHolder).streamType = AudioManager.STREAM_RING;
	}
}
