/*
 * Finds the plugins again on every resume, so installs and removals show when the screen returns.
 * The adapter, which is built on this activity, is redrawn at once, and the status query then
 * answers through the handler, which redraws it again.
 */
package com.torrovo.profiles.manager;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrovo.profiles.plugin.PluginInfo;
import com.torrovo.profiles.plugin.PluginManager;

/**
 * Lists the installed plugins, each with a toggle that starts or stops it. Statuses are queried
 * on every resume; each reply redraws the list through the handler (message 0).
 */
public class ListPluginsActivity extends ListActivity {
    PluginInfo[] plugins;
    PluginListAdapter adapter;
    Handler handler = new PluginListHandler(this);
    PluginManager pluginManager = PluginManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PluginListAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        plugins = pluginManager.findPlugins(this);
        adapter.notifyDataSetChanged();
        // No status query is sent when no plugin was found, whether the result is null or empty.
        if (plugins != null && plugins.length > 0)
            pluginManager.queryStatuses(this, plugins, Message.obtain(handler, 0));
    }
}
