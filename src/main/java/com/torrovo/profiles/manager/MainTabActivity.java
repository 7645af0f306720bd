/*
 * Each creation runs AppInitializer, starts AutoProfileService and builds a LicenseGate on this
 * activity before the tabs are added. That gate only shows the licence dialog when the app is
 * limited. Every tab runs its list screen as a separate activity launched by its own intent.
 */
package com.torrovo.profiles.manager;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.profile.ProfilesActivity;

/**
 * The main screen: one tab per list screen (tab1 profiles, tab2 rules, tab3 locations, tab4 plugins, tab5 tools).
 * The extra "goto_tab" selects a tab by its tag.
 */
public class MainTabActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.init(this);
        startService(new Intent(this, AutoProfileService.class));
        new LicenseGate(this);
        TabHost tabHost = getTabHost();
        addTab(tabHost, "tab1", R.string.tab_profiles, ProfilesActivity.class);
        addTab(tabHost, "tab2", R.string.tab_rules, ListRulesActivity.class);
        addTab(tabHost, "tab3", R.string.tab_locations, ListLocationsActivity.class);
        addTab(tabHost, "tab4", R.string.tab_plugins, ListPluginsActivity.class);
        addTab(tabHost, "tab5", R.string.tab_tools, ToolsActivity.class);
        // The extra must equal one of the tags above. An unknown tag matches no tab and leaves the
        // first tab shown.
        String tab = getIntent().getStringExtra("goto_tab");
        if (tab != null) {
            // The extra is read only here in onCreate, so an intent delivered later does not
            // switch tabs.
            tabHost.setCurrentTabByTag(tab);
        }
    }

    private void addTab(TabHost tabHost, String tag, int label, Class<?> screen) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getText(label))
                .setContent(new Intent(this, screen)));
    }
}
