/*
 * Long-press handler for the calendar condition list that removes a keyword entry when the pressed
 * item is an EditTextPreference without a key. It returns true, consuming the press, for every
 * EditTextPreference, even a keyed one it leaves in place, and false for any other item.
 */
package com.torrovo.profiles.manager;

import android.preference.EditTextPreference;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

final class CalendarLongClickListener implements AdapterView.OnItemLongClickListener {
    private CalendarConditionActivity activity;

    CalendarLongClickListener( CalendarConditionActivity calendarConditionActivity) {
        this.activity = calendarConditionActivity;
    }
    
    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean rval;
        
        // The item is looked up through the list's own adapter at the pressed position.
        Object item = ((Adapter)parent.getAdapter()).getItem(position);
        
        // remove keyword preference
        if (item instanceof EditTextPreference) {
            rval = true;
            EditTextPreference keyword = (EditTextPreference)item;
            
            // if not an existing preference, remove from preference hierarchy
            if (!keyword.hasKey()) {
                this.activity.keywordsGroup.removePreference(keyword);
            }
        } else {
            rval = false;
        }
        
        return rval;
    }

}
