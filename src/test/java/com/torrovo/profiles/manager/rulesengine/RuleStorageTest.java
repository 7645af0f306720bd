/*
 * Saves a rule holding one of each condition and action type through RulesManager, reloads all
 * rules from storage and compares the copy with the original. The comparison covers the serialized
 * string and the class at each position. deleteRule followed by another reload must leave no rule
 * with that id. The second test feeds loadRule a stored line directly, to check how RunAppAction
 * fills a field the line lacks.
 */
package com.torrovo.profiles.manager.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.plugin.PluginAction;
import com.torrovo.profiles.plugin.PluginCondition;
import com.torrovo.profiles.plugin.PluginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * A saved rule comes back from storage as it was: every condition and action type, the operators,
 * inversion, name, state and delays.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleStorageTest {

    @Test
    public void everyItemTypeSurvivesSaveAndReload() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppInitializer.init(ctx);
        RulesManager manager = RulesManager.getInstance();
        long now = System.currentTimeMillis();

        BatteryCondition battery = new BatteryCondition();
        battery.setBatteryThreshold(30);
        InCallCondition inCall = new InCallCondition("<none>");
        inCall.setContacts(Arrays.asList(new ContactInfo("Ann", "123,456")));
        RunningAppCondition app = new RunningAppCondition();
        app.setAppAndLabel("com.example.app", "Example");
        TimeCondition time = new TimeCondition();
        time.getStartTime().setTime(22, 30);
        // The start time and one day flag are set by the test, so a reload that dropped them would
        // change the serialized string.
        time.days[3] = false;
        OperatorCondition[] conditions = {new ActiveCallCondition(), battery, new CalendarCondition(), new CronCondition(),
                new DockCondition(), new EpochCondition(now, now + 60000), new HeadsetCondition(),
                new LocationCondition("pm=0&##Home"), new MissedEventCondition("<any number>"), new PairedBTCondition(),
                new ProfileCondition(), new ScreenCondition(), new PluginCondition(new PluginInfo("P", "com.example.p", "com.example.p.R")),
                time, app, inCall, new MissedSmsCondition("<none>"), new WifiCondition()};
        NotifyRuleAction notify = new NotifyRuleAction();
        notify.setTextOn("hello");
        PauseAction pause = new PauseAction();
        pause.setDelaySeconds("5");
        RunAppAction run = new RunAppAction();
        run.setComponent("com.example.app", "com.example.app.Main", "Example");
        ActivateProfileAction activate = new ActivateProfileAction();
        activate.setNames("settings3", "Work");
        Action[] actions = {notify, pause, run, new PluginAction(new PluginInfo("P", "com.example.p", "com.example.p.R")), activate};

        Rule rule = new Rule();
        for (int i = 0; i < conditions.length; i++) {
            // Operators cycle through 1, 2 and 3, and every even index is inverted. Index 0 gets 1
            // with inversion, index 1 gets 2, index 2 gets 3 with inversion, and the last, index
            // 17, gets 3 without inversion.
            conditions[i].operator = (short) (1 + i % 3);
            conditions[i].setInverted(i % 2 == 0);
            rule.addCondition(conditions[i]);
        }
        for (Action action : actions) rule.addAction(action);
        rule.setName("All items");
        // The active state, both delays and a running timer are set, so each must also come
        // through the stored form.
        rule.markActive();
        rule.activateDelay = 1000;
        rule.deactivateDelay = 2000;
        rule.delayTimer = 3000;
        manager.saveRule(ctx, rule);
        // The string is taken after saveRule, so the expectation is whatever saving left in the
        // rule.
        String stored = rule.serialize();

        manager.reloadRules(ctx);
        Rule loaded = manager.getRules().findRuleById(rule.getId());
        // New objects must have been built; otherwise the string comparison would only compare the
        // rule with itself.
        assertTrue(loaded != rule);
        assertEquals(stored, loaded.serialize());
        // Each item must come back as its own type at its original position, not just produce
        // equal text overall.
        for (int i = 0; i < conditions.length; i++) {
            assertEquals(conditions[i].getClass(), loaded.getConditions().get(i).getClass());
        }
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i].getClass(), loaded.getActions().get(i).getClass());
        }

        manager.deleteRule(ctx, loaded);
        manager.reloadRules(ctx);
        assertEquals(null, manager.getRules().findRuleById(rule.getId()));
    }

    /** A stored app action that names its start choice but no exit choice loads; on exit it does nothing. */
    @Test
    public void appActionWithoutExitChoiceLoads() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppInitializer.init(ctx);
        // The action field holds four "~"-separated parts, the last being the on-match choice.
        // With no part for the exit choice, the loader sets it to "Nothing".
        Rule rule = RulesManager.loadRule(ctx, 1, "enabled;activateApp com.example.app~com.example.app.Main~Example~Kill App;");
        RunAppAction run = (RunAppAction) rule.getActions().get(0);
        assertEquals("Kill App", run.getOnMatchAction());
        assertEquals("Nothing", run.getOnMismatchAction());
    }
}
