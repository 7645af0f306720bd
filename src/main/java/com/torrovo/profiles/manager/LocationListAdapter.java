/*
 * Backs the locations list with a Collection that offers no indexed access, so a row is found by
 * walking the iterator. The collection is kept by reference, so a redraw shows later changes. Each
 * row shows the item's value and summary, and a chip shows whether the item matches the activity's
 * current environment. With three items, getItem(2) counts past 0 and 1 and returns the third,
 * while getItem(5) returns null.
 */
package com.torrovo.profiles.manager;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.RuleItem;

import java.util.Collection;
import java.util.Iterator;

/**
 * Lists rule items in the collection's iteration order. Positions map to that order.
 */
final class LocationListAdapter extends BaseAdapter
{
	private ListLocationsActivity activity;

	private LayoutInflater inflater;

	private Collection items;

	public LocationListAdapter(ListLocationsActivity activity, Collection locations)
	{
		this.activity = activity;
		items = locations;
		inflater = LayoutInflater.from(activity);
	}

	public final int getCount()
	{
		return items.size();
	}

	/**
	 * Linear walk costing O(position) per lookup. Returns null for a position past the end.
	 */
	public final Object getItem(int position)
	{
		int i = 0;
		for (Iterator iterator = items.iterator(); iterator.hasNext();)
		{
			RuleItem rule = (RuleItem)iterator.next();
			if (i == position)
				return rule;
			else
				i++;
		}

		return null;
	}

	public final long getItemId(int position)
	{
		// The position doubles as the id, so a row's id changes when an item before it is removed.
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
			convertView = inflater.inflate(R.layout.rule_list_item, parent, false);
		// getItem walks the collection again here, so binding n rows costs O(n²) overall.
		RuleItem rule = (RuleItem)getItem(position);
		TextView tv = (TextView)convertView.findViewById(R.id.title);
		tv.setText(rule.getValue());
		tv = (TextView)convertView.findViewById(R.id.summary);
		tv.setText(rule.getSummary());
		View toggledChip = convertView.findViewById(R.id.chip_toggled);
		View enabledChip = convertView.findViewById(R.id.chip_enabled);
		// The enabled chip is always hidden in this list.
		enabledChip.setVisibility(View.GONE);
		Drawable background = toggledChip.getBackground();
		// An active rule shows the toggled chip fully opaque. An inactive rule keeps the chip in
		// the layout but fully transparent.
		background.setAlpha(rule.matches(activity.environment) ? 255 : 0);
		return convertView;
	}
}
