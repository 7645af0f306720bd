/*
 * Expandable list of installed packages as groups with their activities as children, filled by a
 * background load task started in onCreate. Choosing a child builds a launch intent for that exact
 * component, returns it as a shortcut result named after the application, and closes the picker.
 */
package com.torrovo.profiles.manager;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Lists the installed applications with their activities. A tap on an activity returns RESULT_OK
 * with EXTRA_SHORTCUT_INTENT (a MAIN intent for that component) and EXTRA_SHORTCUT_NAME (the app
 * label).
 */
public class ActivityPickerActivity extends ExpandableListActivity {
    PackageManager packageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The load task shows the title bar spinner while it runs.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        packageManager = getPackageManager();
        new ActivityListLoadTask(this).execute();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        ActivityInfo ai = (ActivityInfo) adapter.getChild(groupPosition, childPosition);
        // A package removed since the list was built has no activity to return.
        if (ai == null)
            return false;
        PackageInfo pi = (PackageInfo) adapter.getGroup(groupPosition);
        // setClassName targets the activity directly, so the intent starts it even when it is not
        // the app's launcher entry.
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClassName(ai.packageName, ai.name);
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        // The label comes from the group's application, not from the chosen activity.
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, pi.applicationInfo.loadLabel(packageManager).toString());
        setResult(RESULT_OK, result);
        // finish delivers the result set just above to the caller.
        finish();
        return true;
    }
}
