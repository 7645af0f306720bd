/*
 * Loads the device's installed packages on a background thread, sorts them with
 * ActivityLabelComparator, and gives them to ActivityPickerActivity through an
 * ActivityExpandableAdapter. The progress spinner is turned on before the load and off once the
 * adapter is set.
 */
package com.torrovo.profiles.manager;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

final class ActivityListLoadTask extends AsyncTask<Object, Object, Object>{
    private ActivityPickerActivity activity;
    private List apps;
    
    ActivityListLoadTask(ActivityPickerActivity activity){
        this.activity = activity;
    }
    
    public final Object doInBackground(Object... params) {
        // The sorted list is kept in this field because doInBackground returns null, and
        // onPostExecute reads it from here after the background step ends.
        this.apps = activity.packageManager.getInstalledPackages(0);
        Collections.sort(this.apps, new ActivityLabelComparator(activity));
        return null;
    }

    public final void onPostExecute(Object result) {
        activity.setProgressBarIndeterminateVisibility(false);
        activity.setListAdapter( new ActivityExpandableAdapter(activity, apps) );
    }

    public final void onPreExecute() {
        activity.setProgressBarIndeterminateVisibility(true);
    }
}
