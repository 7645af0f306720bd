/*
 * Lists the owning activity's plugins array, one row per plugin with its label, package name and a
 * toggle showing its status. The adapter is also the click listener for every toggle. A click
 * applies the toggle's new checked state to the plugin, then asks the plugin manager for a fresh
 * status, replying through the activity's handler with message 0.
 */
package com.torrovo.profiles.manager;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrovo.profiles.R;
import com.torrovo.profiles.plugin.PluginInfo;
import com.torrovo.profiles.plugin.PluginManager;

final class PluginListAdapter extends BaseAdapter implements View.OnClickListener
{
	private LayoutInflater inflater;

	private ListPluginsActivity activity;

	PluginListAdapter(ListPluginsActivity activity)
	{
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final int getCount()
	{
		// A null plugins array shows an empty list.
		return activity.plugins == null ? 0 : activity.plugins.length;
	}

	public final Object getItem(int position)
	{
		return activity.plugins[position];
	}

	public final long getItemId(int position)
	{
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are recycled, so every field and the toggle's tag are set on each call, leaving no
		// stale plugin on a reused row.
		if(convertView == null)
			convertView = inflater.inflate(R.layout.plugin_list_item, parent, false);
		PluginInfo plugin = activity.plugins[position];
		TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		tv.setText(plugin.label);
		tv = (TextView)convertView.findViewById(android.R.id.text2);
		tv.setText(plugin.component.getPackageName());
		ToggleButton button = (ToggleButton)convertView.findViewById(R.id.button);
		// Status 0 shows checked and started, 1 unchecked and stopped; any other value disables
		// the toggle so it can't be clicked.
		switch(plugin.status)
		{
			case 0:
				button.setEnabled(true);
				button.setChecked(true);
				button.setText(R.string.plugin_status_started);
				break;
			case 1:
				button.setEnabled(true);
				button.setChecked(false);
				button.setText(R.string.plugin_status_stopped);
				break;
			default:
				button.setEnabled(false);
				button.setChecked(false);
				button.setText(R.string.plugin_status_unknown);
				break;
		}
		button.setOnClickListener(this);
		button.setTag(plugin);
		return convertView;
	}

	public final void onClick(View view)
	{
		if(view instanceof ToggleButton == false)
			return;
		ToggleButton button = (ToggleButton)view;
		PluginInfo plugin = (PluginInfo)button.getTag();
		// A ToggleButton flips its checked state before calling click listeners, so isChecked
		// already holds the requested state.
		PluginManager.setPluginEnabled(activity, plugin, button.isChecked());
		Message msg = Message.obtain(activity.handler, 0);
		activity.pluginManager.queryStatus(activity, plugin, msg);
	}
}
