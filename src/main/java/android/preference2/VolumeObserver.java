/*
 * Content observer that, when a watched setting changes, reads the owner's stream volume from
 * Settings.System and moves the owner's seek bar to that value.
 */
package android.preference2;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

final class VolumeObserver extends ContentObserver {

	private VolumeController owner;

	VolumeObserver(VolumeController owner, Handler handler) {
		super(handler);
		this.owner = owner;
	}

	@Override
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Does nothing while no seek bar is attached; a missing setting reads as 0.
		if (owner.seekBar != null) {
			int volume = Settings.System.getInt(owner.context.getContentResolver(),
					Settings.System.VOLUME_SETTINGS[owner.streamType],
					0);
			owner.seekBar.setProgress(volume);
		}
	}
}
