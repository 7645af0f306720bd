/*
 * Feeds an expandable list where each group row shows one package's label and scaled icon, and
 * each child row shows one of that package's activities as its label followed by its class name.
 * Group data comes from the list passed to the constructor. Child counts and child data are looked
 * up again through the owning activity's PackageManager on every call, so no activity data is kept
 * between calls. Every row view is built new rather than reused from convertView.
 */
package com.torrovo.profiles.manager;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Groups are the given packages. Children are each package's activities, fetched fresh from the
 * PackageManager on every call.
 */
public final class ActivityExpandableAdapter extends BaseExpandableListAdapter
{
	/**
	 * Full-width, wrap-content layout given to every new label; child rows with a resolved
	 * activity switch to iconParams.
	 */
	private AbsListView.LayoutParams headerParams;
	private ActivityPickerActivity activity;
	/**
	 * System app icon size in pixels, also used as every label's left padding and, divided by
	 * four, as the icon-to-text gap, e.g. 48 px gives a 12 px gap.
	 */
	private int iconSize;
	/**
	 * Raw list whose elements every accessor casts to PackageInfo, so any other element type fails
	 * with ClassCastException.
	 */
	private List packages;
	private AbsListView.LayoutParams iconParams;

	public ActivityExpandableAdapter(ActivityPickerActivity activity, List packages)
	{
		this.activity = activity;
		this.packages = packages;
		iconSize = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		// Headers wrap their content and activity rows are one app icon tall.
		headerParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconSize);
	}

	/**
	 * Returns null when the package can't be found or declares no activities; childPosition must
	 * stay below the length getChildrenCount reported, or the array access throws.
	 */
	private ActivityInfo getActivityInfo(int position, int childPosition)
	{
		ActivityInfo result = null;
		try {
			PackageInfo pkg = activity.packageManager.getPackageInfo(((PackageInfo)packages.get(position)).packageName, PackageManager.GET_ACTIVITIES);
			if(pkg.activities != null)
				result = pkg.activities[childPosition];
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e) {}
		return result;
	}

	private PackageInfo getPackageInfo(int position)
	{
		return (PackageInfo)packages.get(position);
	}

	private TextView createLabelView()
	{
		TextView view = new TextView(activity);
		view.setLayoutParams(headerParams);
		view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		view.setPadding(iconSize, 0, 0, 0);
		view.setCompoundDrawablePadding(iconSize / 4);
		return view;
	}

	public final Object getChild(int groupPosition, int childPosition)
	{
		return getActivityInfo(groupPosition, childPosition);
	}

	public final long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		TextView label = createLabelView();
		ActivityInfo info = getActivityInfo(groupPosition, childPosition);
		if(info != null)
		{
			// Removing the package name from the full class name leaves the short form, e.g.
			// package "com.a.b" and class "com.a.b.ui.Main" give ".ui.Main"; replace drops every
			// occurrence, not just the prefix.
			String classLabel = info.name.replace(info.packageName, "");
			label.setText((new StringBuilder()).append(info.loadLabel(this.activity.packageManager)).append("(").append(classLabel).append(")").toString());
			// Only rows with a resolved activity get the icon-tall height; an unresolved row keeps
			// the wrap-content params and stays blank.
			label.setLayoutParams(iconParams);
		}
		return label;
	}

	/**
	 * Repeats getActivityInfo's lookup, so a missing package or one with no activities reports
	 * zero children.
	 */
	public final int getChildrenCount(int groupPosition)
	{
		int result = 0;
		try {
			PackageInfo pkg = activity.packageManager.getPackageInfo(((PackageInfo)packages.get(groupPosition)).packageName, PackageManager.GET_ACTIVITIES);
			if(pkg.activities != null)
				result = pkg.activities.length;
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e) {}
		return result;
	}

	public final Object getGroup(int groupPosition)
	{
		return getPackageInfo(groupPosition);
	}

	public final int getGroupCount()
	{
		return packages.size();
	}

	public final long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		TextView label = createLabelView();
		PackageInfo group = getPackageInfo(groupPosition);
		label.setText(group.applicationInfo.loadLabel(activity.packageManager));
		Drawable icon = group.applicationInfo.loadIcon(activity.packageManager);
		icon = com.android.icon.IconScaler.scaleIcon(icon, activity);
		label.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		return label;
	}

	/**
	 * Ids are plain positions, so they stay stable only while the packages list keeps its order.
	 */
	public final boolean hasStableIds()
	{
		return true;
	}

	public final boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
}
