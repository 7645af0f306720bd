package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.BasePreference;
import android.preference2.ListPreference;
import android.preference2.PreferenceManager;
import android.util.AttributeSet;

public class VibrateModePreferenceOs22 extends ListPreference {
    public VibrateModePreferenceOs22(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onAttachedToHierarchy(PreferenceManager manager) {
        super.onAttachedToHierarchy(manager);
        // Shows the chosen entry as the summary as soon as the preference is attached, before any
        // change.
        setSummary(getEntry());
    }

    @Override
    public final void setValue(String value) {
        super.setValue(value);
        // Refreshes the summary on every new value, including values set from code.
        setSummary(getEntry());
    }

    @Override
    protected final BasePreference createValueHolder() {
        return new VibrateModePreferenceOs22$ValueHolder(getContext());
    }
}
