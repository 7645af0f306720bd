/*
 * A preference edited in an AlertDialog built on the manager's activity. showDialog resets the
 * remembered button to Cancel and adds OK and Cancel. It lets a subclass supply and bind a content
 * view and adjust the builder, then registers itself as destroy listener and the dialog with the
 * manager before showing it. Button clicks only record which button was pressed. onDismiss
 * unregisters both and calls onDialogClosed, true only for OK. An open dialog's state is saved and
 * the dialog is shown again on restore.
 */
package android.preference2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A preference edited in a dialog with OK and Cancel. The dialog's view comes from the dialog layout,
 * or from {@link #onCreateDialogView()}.
 */
public class DialogPreference extends Preference implements DestroyListener, DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {

	private CharSequence dialogTitle;
	private int dialogLayoutResId;
	private Dialog dialog;
	/**
	 * Reset to BUTTON_NEGATIVE on every show, so a dialog closed by back or by an outside touch
	 * counts as Cancel.
	 */
	private int whichButtonClicked;

	public DialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.dialogTitle,
					android.R.attr.dialogLayout});
			dialogTitle = a.getText(0);
			dialogLayoutResId = a.getResourceId(1, 0);
			a.recycle();
		}
	}

	public void setDialogLayoutResource(int dialogLayoutResId) {
		this.dialogLayoutResId = dialogLayoutResId;
	}

	@Override
	protected void onClick() {
		// Keeps a second dialog from opening while one is already showing.
		if (dialog == null || !dialog.isShowing())
			showDialog(null);
	}

	protected void showDialog(Bundle state) {
		final PreferenceManager manager = getPreferenceManager();
		whichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
		final AlertDialog.Builder builder = new AlertDialog.Builder(manager.getActivity())
				.setTitle(dialogTitle != null ? dialogTitle : getTitle())
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this);
		final View content = onCreateDialogView();
		// With no layout resource, onCreateDialogView returns null and the dialog shows only the
		// title and buttons.
		if (content != null) {
			onBindDialogView(content);
			builder.setView(content);
		}
		// Called after OK and Cancel are set, so a subclass can replace or remove them, as
		// ListPreference does with OK.
		onPrepareDialogBuilder(builder);
		manager.addDestroyListener(this);
		final Dialog dialog = this.dialog = builder.create();
		// A non-null state is the bundle saved by onSaveInstanceState, so the re-created dialog
		// comes back as it was.
		if (state != null)
			dialog.onRestoreInstanceState(state);
		dialog.setOnDismissListener(this);
		manager.addDialog(dialog);
		dialog.show();
	}

	protected View onCreateDialogView() {
		if (dialogLayoutResId == 0)
			return null;
		return LayoutInflater.from(getPreferenceManager().getActivity()).inflate(dialogLayoutResId, null);
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	}

	protected void onBindDialogView(View view) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		whichButtonClicked = which;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		final PreferenceManager manager = getPreferenceManager();
		manager.removeDestroyListener(this);
		manager.removeDialog(dialog);
		// Cleared before onDialogClosed, so from then on onSaveInstanceState reports no open
		// dialog and onClick may open a new one.
		this.dialog = null;
		onDialogClosed(whichButtonClicked == DialogInterface.BUTTON_POSITIVE);
	}

	protected void onDialogClosed(boolean positiveResult) {
	}

	/**
	 * The manager dismisses the open dialog itself once the destroy listeners have run.
	 */
	@Override
	public void onDestroy() {
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// With no open dialog only the base state is returned, which saveHierarchyState skips when
		// it is EMPTY_STATE.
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

		public static final Parcelable.Creator CREATOR = new DialogSavedStateCreator();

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
