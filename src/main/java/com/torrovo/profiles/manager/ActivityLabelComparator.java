/*
 * Orders PackageInfo objects by application label, loaded through the picker activity's
 * PackageManager on each comparison and compared ignoring case; both arguments must be PackageInfo
 * or the cast throws.
 */
package com.torrovo.profiles.manager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Comparator;

public final class ActivityLabelComparator implements Comparator
{
	private ActivityPickerActivity activity;

	public ActivityLabelComparator(ActivityPickerActivity activity)
	{
		this.activity = activity;
	}

	public final int compare(Object packageA, Object packageB)
	{
		PackageInfo a = (PackageInfo)packageA;
		PackageInfo b = (PackageInfo)packageB;
		PackageManager pm = activity.packageManager;
		return a.applicationInfo.loadLabel(pm).toString().compareToIgnoreCase(b.applicationInfo.loadLabel(pm).toString());
	}
}
