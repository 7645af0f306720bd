/*
 * Turns a category name and a displayed action label into a ready-built Intent, using a fixed
 * table of descriptors, and lists the action labels available for a category. createIntent and
 * getActionNames both scan RULES in order and use the descriptors' matchesName test. The table is
 * static and is only read.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class RuleIntents {
    /**
     * Order matters: createIntent uses the first descriptor that matches, and getActionNames
     * returns labels in table order.
     */
    private static final RuleDescriptor[] RULES = {
        new RuleDescriptor("APNDroid", "APNDroid Pro", "Enable internet access", "com.google.code.apndroid.intent.action.CHANGE_REQUEST", new String[]{"com.google.code.apndroid.intent.extra.TARGET_STATE"}, new int[]{0}, new String[]{"1"}, 0),
        new RuleDescriptor("APNDroid", "APNDroid Pro", "Enable internet w/o notify", "com.google.code.apndroid.intent.action.CHANGE_REQUEST", new String[]{"com.google.code.apndroid.intent.extra.TARGET_STATE", "com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION"}, new int[]{0, 1}, new String[]{"1", "false"}, 0),
        new RuleDescriptor("APNDroid", "APNDroid Pro", "Disable internet access", "com.google.code.apndroid.intent.action.CHANGE_REQUEST", new String[]{"com.google.code.apndroid.intent.extra.TARGET_STATE"}, new int[]{0}, new String[]{"0"}, 0),
        new RuleDescriptor("APNDroid", "APNDroid Pro", "Disable internet w/o notify", "com.google.code.apndroid.intent.action.CHANGE_REQUEST", new String[]{"com.google.code.apndroid.intent.extra.TARGET_STATE", "com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION"}, new int[]{0, 1}, new String[]{"0", "false"}, 0),
        new RuleDescriptor("ApnDroid", "APNDroid Pro", "Nothing", null, null, null, null, 0),
        new RuleDescriptor("NewsRob", "Perform Full Sync", "com.newsrob.SYNC", 369),
        new RuleDescriptor("NewsRob", "Nothing", null, 369),
        new RuleDescriptor("Backlight Off", "Force keyboard backlight off", "com.neuron.BacklightOff.action.BACKLIGHT_OFF", 8),
        new RuleDescriptor("Backlight Off", "Return keyboard backlight control to android", "com.neuron.BacklightOff.action.BACKLIGHT_AUTO", 8),
        new RuleDescriptor("Backlight Off", "Nothing", null, 8),
        new RuleDescriptor("No Lock", "Enable No Lock", "org.jraf.android.nolock.ACTION_UNLOCKED", 104),
        new RuleDescriptor("No Lock", "Return to normal mode", "org.jraf.android.nolock.ACTION_LOCKED", 104),
        new RuleDescriptor("No Lock", "Nothing", null, 103),
        new RuleDescriptor("Data Switch Pro", "Disable mobile data", "com.tomatox.dataswitchpro.OFF", "com.tomatox.dataswitchpro", "com.tomatox.dataswitchpro.Actions"),
        new RuleDescriptor("Data Switch Pro", "Enable mobile data", "com.tomatox.dataswitchpro.ON", "com.tomatox.dataswitchpro", "com.tomatox.dataswitchpro.Actions")
    };

    /**
     * Returns null when no descriptor matches both the category and the action label. The
     * descriptor's secondary string becomes the intent action. When title and subtitle are both
     * non-empty, they become the package and class of an explicit component, and
     * FLAG_ACTIVITY_NEW_TASK is set.
     */
    public static Intent createIntent(String category, String action) {
        Intent result = null;

        for (RuleDescriptor rule : RULES) {
            if (rule.matchesName(category) && rule.primary.equals(action)) {
                result = new Intent(rule.secondary);
                if (!TextUtils.isEmpty(rule.title) &&
                        !TextUtils.isEmpty(rule.subtitle)) {
                    result.setComponent(new ComponentName(rule.title,
                        rule.subtitle));
                    result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (rule.options != null) {
                    for (int i = 0; i < rule.options.length; i++) {
                        // The option id picks the extra's type: 0 parses the label as an int and 1
                        // as a boolean, while other ids add nothing. Integer.parseInt throws
                        // NumberFormatException on a non-numeric label; Boolean.parseBoolean gives
                        // false for anything but "true" in any letter case.
                        switch (rule.optionIds[i]) {
                        case 0:
                            result.putExtra(rule.options[i],
                                Integer.parseInt(rule.optionLabels[i]));
                            break;
                        case 1:
                            result.putExtra(rule.options[i],
                                Boolean.parseBoolean(rule.optionLabels[i]));
                            break;
                        default:
                            break;
                        }
                    }
                }
                // Stops at the first match, so a later duplicate is never used.
                break;
            }
        }

        return result;
    }

    /**
     * Lists the primary labels of descriptors for this type whose kind is at most maxKind, in
     * table order; returns null, not an empty array, when none qualify.
     */
    public static Object[] getActionNames(String type, int maxKind) {
        List<String> list = null;

        for (RuleDescriptor rule : RULES) {
            if (rule.matchesName(type) && 
                rule.kind <= maxKind) {
                if (list == null) {
                    list = new ArrayList<String>();
                }
                list.add(rule.primary);
            }
        }

        return list == null ? null : list.toArray();
    }
}
