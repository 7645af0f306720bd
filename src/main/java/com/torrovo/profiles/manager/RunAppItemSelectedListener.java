/*
 * Enables RunAppActionActivity's OK button as soon as any item is selected in its list.
 */
package com.torrovo.profiles.manager;

import android.view.View;
import android.widget.AdapterView;

final class RunAppItemSelectedListener implements AdapterView.OnItemSelectedListener{
    private RunAppActionActivity activity;
    
    RunAppItemSelectedListener(RunAppActionActivity activity){
        this.activity = activity;
    }    
    
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        this.activity.okButton.setEnabled(true);
    }

    /**
     * Clearing the selection leaves the OK button as it was.
     */
    public final void onNothingSelected(AdapterView adapterView) {
    }    
}
