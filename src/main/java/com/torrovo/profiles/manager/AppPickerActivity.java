/*
 * Single list of installed packages, filled in the background by InstalledAppsLoadTask, whose
 * adapter items are PackageInfo objects; a tap hands the package name and its loaded label back to
 * the caller and closes.
 */
package com.torrovo.profiles.manager;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

/**
 * Lists the installed applications, sorted by label. A tap returns RESULT_OK with the app's
 * "package_name" and "app_name" extras.
 */
public class AppPickerActivity extends ListActivity {
    PackageManager packageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The load task shows the title bar spinner while it runs.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        packageManager = getPackageManager();
        new InstalledAppsLoadTask(this).execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        PackageInfo p = (PackageInfo) getListAdapter().getItem(position);
        Intent result = new Intent();
        result.putExtra("package_name", p.packageName);
        // loadLabel falls back to the package name when the app has no label, so the extra is
        // never empty.
        result.putExtra("app_name", p.applicationInfo.loadLabel(packageManager).toString());
        setResult(RESULT_OK, result);
        // The result is set before finish so the caller receives both extras.
        finish();
    }
}
