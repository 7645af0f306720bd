/*
 * An on/off setting row whose value lives in a BooleanPreference holder, created by the base
 * constructor through createValueHolder. A click first asks the change listener, then flips the
 * flag, marks the setting active and stored, and applies it when the manager reports the setting
 * live. The row puts the base title and summary view beside a check box that onBindView keeps in
 * step with the flag. The flag also decides whether dependents are disabled and survives activity
 * re-creation through SavedState.
 */
package android.preference2;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * An on/off setting. A click flips the holder's flag, makes the setting part of the profile and
 * applies it while the setting is live.
 */
public class CheckBoxPreference extends Preference {

	/**
	 * Read from android:disableDependentsState. When true, a checked box disables dependents; when
	 * false, an unchecked box does.
	 */
	private boolean disableDependentsState;

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.disableDependentsState});
			disableDependentsState = a.getBoolean(0, false);
			a.recycle();
		}
	}

	@Override
	protected BasePreference createValueHolder() {
		// Runs inside the Preference constructor, before this class's fields are set, so it may
		// only use values the base constructor already read: key, context and title.
		return new BooleanPreference(getKey(), getContext(), getTitle());
	}

	public boolean isChecked() {
		return ((BooleanPreference) valueHolder).checked;
	}

	public void setChecked(boolean checked) {
		((BooleanPreference) valueHolder).checked = checked;
		// setActive stores the holder and asks for a redraw, so the change is always kept in the
		// profile; it is pushed to the device only when isSettingActive says the setting is live.
		setActive(true);
		if (isSettingActive())
			valueHolder.applyIfActive();
	}

	@Override
	protected void onClick() {
		final boolean newValue = !isChecked();
		// A listener returning false leaves the flag unchanged and nothing is stored.
		if (callChangeListener(Boolean.valueOf(newValue)))
			setChecked(newValue);
	}

	@Override
	public boolean shouldDisableDependents() {
		final boolean checked = isChecked();
		// Example: with disableDependentsState false, an unchecked box returns true; a box that is
		// itself disabled returns true either way through the base check.
		return (disableDependentsState ? checked : !checked) || super.shouldDisableDependents();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		final LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		final View text = super.onCreateView(row);
		row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		final CheckBox box = new CheckBox(getContext());
		box.setId(android.R.id.checkbox);
		// Neither focusable nor clickable, so taps reach the list row and go through performClick
		// and onClick instead of toggling the box alone.
		box.setFocusable(false);
		box.setClickable(false);
		row.addView(box);
		return row;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		final View box = view.findViewById(android.R.id.checkbox);
		if (box instanceof CheckBox)
			((CheckBox) box).setChecked(isChecked());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final SavedState state = new SavedState(super.onSaveInstanceState());
		state.checked = isChecked();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof SavedState) {
			((BooleanPreference) valueHolder).checked = ((SavedState) state).checked;
			// The flag is set directly, without setActive, so restoring stores and applies nothing
			// and only asks for a redraw.
			notifyChanged();
		}
	}

	static class SavedState extends Preference.BaseSavedState {

		public static final Parcelable.Creator CREATOR = new CheckBoxSavedStateCreator();

		boolean checked;

		SavedState(Parcel source) {
			super(source);
			// Reads in the order writeToParcel writes: the base state first, then 1 or 0 for the
			// flag.
			checked = source.readInt() == 1;
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(checked ? 1 : 0);
		}
	}
}
