/*
 * A row that picks a sound with the system ringtone picker and keeps it in a RingtoneState holder.
 * On attach it registers with the manager for activity results and takes a request code from it. A
 * click starts the picker for that code, passing the holder's type and current sound. A matching
 * OK result stores the picked URI, makes the setting active and applies it when live. The request
 * code is saved with the activity, so a result that arrives after re-creation still matches.
 */
package android.preference2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

/**
 * Picks a sound with the system ringtone picker. The picked sound goes to the holder.
 */
public class RingtonePreference extends Preference implements ActivityResultListener {

	/**
	 * Read from the tag and passed to the picker as whether to list the default and silent
	 * entries.
	 */
	private boolean showDefault = true;
	private boolean showSilent = true;
	private int requestCode;

	public RingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.showDefault,
					android.R.attr.showSilent});
			showDefault = a.getBoolean(0, true);
			showSilent = a.getBoolean(1, true);
			a.recycle();
		}
	}

	/**
	 * The phone ringtone, or the android:ringtoneType of the tag.
	 */
	@Override
	protected BasePreference createValueHolder() {
		int ringtoneType = RingtoneManager.TYPE_RINGTONE;
		// attrs is non-null only while the base constructor runs this method, so the tag's
		// ringtoneType can be read here and not later.
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.ringtoneType});
			ringtoneType = a.getInt(0, ringtoneType);
			a.recycle();
		}
		return new RingtoneState(getKey(), ringtoneType, getContext());
	}

	@Override
	public void onAttachedToHierarchy(PreferenceManager manager) {
		super.onAttachedToHierarchy(manager);
		manager.addActivityResultListener(this);
		// The manager's request code is narrowed to int, as startActivityForResult takes.
		requestCode = (int) manager.nextRequestCode();
	}

	@Override
	protected void onClick() {
		final RingtoneState holder = (RingtoneState) valueHolder;
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, holder.ringtoneType);
		// The held sound is passed as the existing URI; a null ringtone passes null.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, holder.ringtone);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, showDefault);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, showSilent);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
		getPreferenceManager().getActivity().startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes return false so other listeners can take them.
		if (requestCode != this.requestCode)
			return false;
		// A cancelled picker or missing data changes nothing but still returns true, since the
		// result belonged to this row.
		if (resultCode == Activity.RESULT_OK && data != null) {
			((RingtoneState) valueHolder).ringtone = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			setActive(true);
			if (isSettingActive())
				valueHolder.applyIfActive();
		}
		return true;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final SavedState state = new SavedState(super.onSaveInstanceState());
		state.requestCode = requestCode;
		return state;
	}

	/**
	 * A picker started before the activity was re-created still finds this preference.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof SavedState)
			requestCode = ((SavedState) state).requestCode;
	}

	static class SavedState extends Preference.BaseSavedState {

		public static final Parcelable.Creator CREATOR = new RingtoneSavedStateCreator();

		int requestCode;

		SavedState(Parcel source) {
			super(source);
			// Reads the request code written by writeToParcel after the base state.
			requestCode = source.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(requestCode);
		}
	}
}
