package com.torrovo.profiles.manager;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.torrovo.profiles.AppInitializer;

/**
 * The main screen: one tab per list screen (tab1 profiles, tab2 rules, tab3 locations, tab4 plugins, tab5 tools).
 * The extra "goto_tab" selects a tab by its tag.
 */
public class MainTabActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.init(this);
        TabHost tabHost = getTabHost();
        String tab = getIntent().getStringExtra("goto_tab");
        if (tab != null) {
            tabHost.setCurrentTabByTag(tab);
        }
    }

    private void addTab(TabHost tabHost, String tag, int label, Class<?> screen) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getText(label))
                .setContent(new Intent(this, screen)));
    }
}
