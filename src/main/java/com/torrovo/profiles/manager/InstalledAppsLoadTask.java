/*
 * Loads installed packages on a background thread, sorts them with AppLabelComparator, and gives
 * them to AppPickerActivity through an AppPickerAdapter. The progress spinner is shown during the
 * load.
 */
package com.torrovo.profiles.manager;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

final class InstalledAppsLoadTask extends AsyncTask<Object, Object, Object>{
    private AppPickerActivity activity;
    private List apps;
    
    InstalledAppsLoadTask(AppPickerActivity activity){
        this.activity = activity;
    }
    
    public final Object doInBackground(Object... params) {
        // Kept in this field because doInBackground returns null, and onPostExecute reads the
        // sorted list from here.
        this.apps = activity.packageManager.getInstalledPackages(0);
        Collections.sort(this.apps, new AppLabelComparator(activity));
        return null;
    }

    public final void onPostExecute(Object result) {
        activity.setProgressBarIndeterminateVisibility(false);
        activity.setListAdapter( new AppPickerAdapter(activity, apps) );
    }

    public final void onPreExecute() {
        activity.setProgressBarIndeterminateVisibility(true);
    }
}
