/*
 * List adapter that shows each package from the given list as one row: a text view with the app's
 * label and its scaled icon on the left. Labels and icons are loaded through the picker activity's
 * package manager, and item ids are simply list positions.
 */
package com.torrovo.profiles.manager;

import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public final class AppPickerAdapter extends BaseAdapter {
    private AppPickerActivity activity;
    /**
     * Raw list expected to hold only PackageInfo objects; getPackageInfo casts each element, so
     * any other type fails with ClassCastException.
     */
    private List packages;
    private int iconPadding;
    private AbsListView.LayoutParams layoutParams;
    
    /**
     * Constructor.
     * 
     * @param activity - app picker activity.
     * @param packages - list of Package Info objects.
     */
    public AppPickerAdapter(AppPickerActivity activity, List packages) {
        super();
        this.activity = activity;
        this.packages = packages;
        // Padding is a quarter of the platform's app icon size; a 48 px icon gives 12 px, used
        // both before the icon and between the icon and the label.
        this.iconPadding = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 4;
        this.layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private PackageInfo getPackageInfo(int position) {
        return (PackageInfo)packages.get(position);
    }

    @Override
    public final int getCount() {
        return this.packages.size();
    }

    @Override
    public final Object getItem(int position) {
        return getPackageInfo(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Initialize 
        TextView text = new TextView(this.activity);
        // A new TextView is built on every call, so each row is set up from scratch with the
        // shared layout params.
        text.setLayoutParams(layoutParams);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        text.setPadding(iconPadding, 0, 0, 0);
        text.setCompoundDrawablePadding(iconPadding);
        
        // set the text and icon of the item
        PackageInfo packageInfo = getPackageInfo(position);
        text.setText(packageInfo.applicationInfo.loadLabel(activity.packageManager));
        text.setCompoundDrawablesWithIntrinsicBounds(com.android.icon.IconScaler.scaleIcon(packageInfo
                .applicationInfo.loadIcon(activity.packageManager), activity), null, null, null);
        
        return text;
    }

}
