/*
 * A dialog preference whose dialog is a seek bar layout, inflated from a fixed resource when the
 * superclass supplies no view, plus helpers that read the audio service and the tag's stream type.
 */
package android.preference2;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.torrovo.profiles.R;

/**
 * A dialog preference whose dialog holds a seek bar (id seekbar) in a LinearLayout.
 */
public class SeekBarPreference extends DialogPreference {

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		final View view = super.onCreateDialogView();
		// Falls back to the packaged seek bar layout, inflated with the manager's activity and no
		// parent view.
		return view != null ? view
				: LayoutInflater.from(getPreferenceManager().getActivity()).inflate(R.layout.preference_dialog_seekbar, null);
	}

	/**
	 * Also reached from the constructor, through createValueHolder, so it keeps no field.
	 */
	protected AudioManager getAudioManager() {
		return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The android:streamType of the tag, ring by default. Only known while the constructor runs.
	 */
	protected int getStreamType() {
		// Without attributes, for example when the preference is built in code, the ring stream is
		// used.
		if (attrs == null)
			return AudioManager.STREAM_RING;
		final TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.streamType});
		final int streamType = a.getInt(0, AudioManager.STREAM_RING);
		// The typed array must be recycled once the single value has been read.
		a.recycle();
		return streamType;
	}
}
