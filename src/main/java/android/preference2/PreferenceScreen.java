/*
 * The root of a preference tree, shown through one PreferenceAdapter made on first request. Nested
 * in another screen it draws as a two-line row, and a click opens a dialog holding its own list on
 * the same adapter. Item clicks in that list go to each row's performClick with this screen. The
 * dialog is registered with the manager while it is open and removed on dismiss. An open dialog's
 * state is saved, and the dialog is re-created on restore.
 */
package android.preference2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The root of a preference tree. Nested in another screen, it is one row that opens its own list in
 * a dialog.
 */
public class PreferenceScreen extends PreferenceGroup implements AdapterView.OnItemClickListener,
		DialogInterface.OnDismissListener {

	private PreferenceAdapter rootAdapter;
	private Dialog dialog;

	public PreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListAdapter getRootAdapter() {
		// Made once and shared by the activity's list and by the nested dialog's list.
		if (rootAdapter == null)
			rootAdapter = new PreferenceAdapter(this);
		return rootAdapter;
	}

	@Override
	boolean isExpanded() {
		return false;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
	}

	@Override
	protected void onClick() {
		// A screen with an intent opens no dialog, leaving performClick to start the intent; an
		// empty screen opens nothing.
		if (getIntent() == null && getPreferenceCount() != 0)
			showDialog(null);
	}

	private void showDialog(Bundle state) {
		final ListView list = new ListView(getPreferenceManager().getActivity());
		list.setAdapter(getRootAdapter());
		list.setOnItemClickListener(this);
		final Dialog dialog = new Dialog(list.getContext());
		dialog.setTitle(getTitle());
		dialog.setContentView(list);
		dialog.setOnDismissListener(this);
		// A non-null state is the bundle saved by onSaveInstanceState for a dialog that was open.
		if (state != null)
			dialog.onRestoreInstanceState(state);
		this.dialog = dialog;
		getPreferenceManager().addDialog(dialog);
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		final Object item = parent.getItemAtPosition(position);
		if (item instanceof Preference)
			((Preference) item).performClick(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		this.dialog = null;
		getPreferenceManager().removeDialog(dialog);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// With no open dialog only the base state is returned.
		if (dialog == null || !dialog.isShowing())
			return superState;
		final SavedState state = new SavedState(superState);
		state.isDialogShowing = true;
		state.dialogBundle = dialog.onSaveInstanceState();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof SavedState && ((SavedState) state).isDialogShowing)
			showDialog(((SavedState) state).dialogBundle);
	}

	static class SavedState extends Preference.BaseSavedState {

		public static final Parcelable.Creator CREATOR = new ScreenSavedStateCreator();

		boolean isDialogShowing;
		Bundle dialogBundle;

		SavedState(Parcel source) {
			super(source);
			isDialogShowing = source.readInt() == 1;
			// Reads in the order writeToParcel writes: the base state, the showing flag, then the
			// dialog bundle.
			dialogBundle = source.readBundle(getClass().getClassLoader());
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(isDialogShowing ? 1 : 0);
			dest.writeBundle(dialogBundle);
		}
	}
}
