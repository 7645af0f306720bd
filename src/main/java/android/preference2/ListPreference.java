/*
 * A setting chosen from a single-choice list shown in the DialogPreference dialog. entries are the
 * labels shown and entryValues the strings stored, matched by index. Tapping an item records its
 * index, reports it as OK and dismisses the dialog. onDialogClosed then stores that entry's value
 * in the StringPreference holder if the change listener allows it.
 */
package android.preference2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A setting chosen from a list of entries in a single-choice dialog. The holder keeps the value of
 * the chosen entry.
 */
public class ListPreference extends DialogPreference {

	private CharSequence[] entries;
	private CharSequence[] entryValues;
	/**
	 * Index of the checked item, or -1 when the current value matches no entry value.
	 */
	private int clickedIndex;

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries,
					android.R.attr.entryValues});
			entries = a.getTextArray(0);
			entryValues = a.getTextArray(1);
			a.recycle();
		}
	}

	public void setValue(String value) {
		((StringPreference) valueHolder).value = value;
		setActive(true);
		if (isSettingActive())
			valueHolder.applyIfActive();
	}

	public String getValue() {
		return ((StringPreference) valueHolder).value;
	}

	private int findIndexOfValue(String value) {
		// Searches from the end, so with duplicate values the last index wins; returns -1 when
		// there is no match or there are no entryValues.
		if (entryValues != null)
			for (int n = entryValues.length - 1; n >= 0; n--)
				if (TextUtils.equals(entryValues[n], value))
					return n;
		return -1;
	}

	public CharSequence getEntry() {
		final int index = findIndexOfValue(getValue());
		return index >= 0 && entries != null ? entries[index] : null;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		clickedIndex = findIndexOfValue(getValue());
		builder.setSingleChoiceItems(entries, clickedIndex, this);
		// A choice closes the dialog, so there is no OK button.
		builder.setPositiveButton(null, null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Item taps give indexes from 0 up, while dialog button ids are negative and go to the
		// base class to be recorded.
		if (which >= 0) {
			clickedIndex = which;
			super.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			dialog.dismiss();
		} else
			super.onClick(dialog, which);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Only an item tap gives a positive result here, since there is no OK button; clickedIndex
		// is -1 only if the dialog opened with no matching value.
		if (positiveResult && clickedIndex >= 0 && entryValues != null) {
			final String value = entryValues[clickedIndex].toString();
			if (callChangeListener(value))
				setValue(value);
		}
	}
}
