/*
 * Walks the app's start path on Robolectric and prints what each screen shows. The launcher's OK
 * click yields the intent for the main tab screen, and the main screen's started-service intent
 * creates the service. Each tab's activity is then built by hand at the matching tab index. show()
 * prints a screen's visible texts by walking its view tree depth-first.
 */
package com.torrovo.profiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.torrovo.profiles.manager.AutoProfileService;
import com.torrovo.profiles.manager.ListLocationsActivity;
import com.torrovo.profiles.manager.ListPluginsActivity;
import com.torrovo.profiles.manager.ListRulesActivity;
import com.torrovo.profiles.manager.MainTabActivity;
import com.torrovo.profiles.manager.ToolsActivity;
import com.torrovo.profiles.manager.WhatsnewActivity;
import com.torrovo.profiles.profile.ProfilesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host, Robolectric: the launcher, its OK, the main screen and each tab's screen,
 * printing the texts each one shows. README: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The order must match the tab order, because entry i is opened after selecting tab i and
     * printed under that tab's tag.
     */
    private static final Class<?>[] TABS = {ProfilesActivity.class, ListRulesActivity.class,
            ListLocationsActivity.class, ListPluginsActivity.class, ToolsActivity.class};


    @Test
    public void start() {
        WhatsnewActivity whatsnew = Robolectric.buildActivity(WhatsnewActivity.class).setup().get();
        show("launcher", whatsnew);
        whatsnew.findViewById(R.id.ok).performClick();
        // The OK click's started intent, not a fresh one, opens the main screen, so any extras it
        // carries reach MainTabActivity.
        Intent next = shadowOf(whatsnew).getNextStartedActivity();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
        TabHost tabs = main.getTabHost();
        System.out.println("== main screen (MainTabActivity), current tab " + tabs.getCurrentTabTag());
        Intent service = shadowOf(main).getNextStartedService();
        // Only create() runs, so the service is set up but onStartCommand is not called.
        AutoProfileService started = Robolectric.buildService(AutoProfileService.class, service).create().get();
        NotificationManager notifications = (NotificationManager) started.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("== service " + started.getClass().getSimpleName() + " created, notifications posted: "
                + shadowOf(notifications).size());
        // Robolectric does not create a TabActivity's children: open each tab's screen as the device would.
        for (int i = 0; i < TABS.length; i++) {
            tabs.setCurrentTab(i);
            Activity screen = Robolectric.buildActivity(TABS[i].asSubclass(Activity.class)).setup().get();
            show(tabs.getCurrentTabTag(), screen);
        }
    }

    static void show(String name, Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")" + out);
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with all its children, since the screen
        // would not show them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and Buttons, being TextViews, print their labels too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text goes on its own line, indented two spaces under the screen's header.
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
