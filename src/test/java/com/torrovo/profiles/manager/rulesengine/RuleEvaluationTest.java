/*
 * Builds rules from up to three conditions whose inputs are set directly on Environment2,
 * evaluates them and reads isActive. rule() adds screen, headset and foreground-app conditions in
 * that fixed order and gives operator i to condition i, so each operator joins a condition to the
 * one after it. fires sets the three states, evaluates and reports the result. setUp clears the
 * shared RulesManager rules. The remaining tests drive single conditions or the rule's delay
 * fields directly.
 */
package com.torrovo.profiles.manager.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrovo.profiles.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * How Rule joins its conditions (operators, brackets, inversion) and when its delays let it change.
 * Three real conditions read three independent states of Environment2: screen, headset, foreground app.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleEvaluationTest {

    private Environment2 env;

    @Before
    public void setUp() {
        AppInitializer.init(RuntimeEnvironment.getApplication());
        env = Environment2.getInstance(RuntimeEnvironment.getApplication());
        RulesManager.getInstance().getRules().clearRules();
    }

    private void setState(boolean screen, boolean headset, boolean app) {
        env.setScreenOn(screen);
        env.setHeadsetPlugged(headset);
        // A null foreground app leaves the app condition, which matches "app.c", false.
        env.setForegroundApp(app ? "app.c" : null);
    }

    private Rule rule(int... operators) {
        Rule rule = new Rule();
        OperatorCondition[] conds = {new ScreenCondition(), new HeadsetCondition(), new RunningAppCondition("pm=0&##app.c~C")};
        // The loop runs one step past operators.length, so n operators add n+1 conditions and the
        // last condition keeps its default operator. rule() with no operators adds the screen
        // condition alone.
        for (int i = 0; i <= operators.length; i++) {
            if (i < operators.length) conds[i].operator = (short) operators[i];
            rule.addCondition(conds[i]);
        }
        return rule;
    }

    private boolean fires(Rule rule, boolean a, boolean b, boolean c) {
        setState(a, b, c);
        rule.evaluateNow(env);
        return rule.isActive();
    }

    @Test
    public void operatorsBindByValueAndBracketsGroupOr() {
        // 1 = or, 2 = and, 3 = bracketed or; a higher value binds tighter
        assertTrue(fires(rule(1, 2), true, false, false));   // a or (b and c)
        // With only b true: false or (true and false) gives false.
        assertFalse(fires(rule(1, 2), false, true, false));
        assertTrue(fires(rule(2, 1), false, true, true));    // (a and b) or c
        assertFalse(fires(rule(2, 1), true, false, false));
        // c is false, so (a or b) and c gives false even though a holds.
        assertFalse(fires(rule(3, 2), true, false, false));  // (a or b) and c
        assertTrue(fires(rule(3, 2), false, true, true));
        assertTrue(fires(rule(2, 3), true, false, true));    // a and (b or c)
        assertFalse(fires(rule(2), true, false, false));     // two conditions
        assertTrue(fires(rule(1), false, true, false));
        assertFalse(fires(new Rule(), true, true, true));    // no condition never fires

        Rule bracketed = rule(3, 2);
        OperatorCondition a = bracketed.getConditions().get(0), b = bracketed.getConditions().get(1), c = bracketed.getConditions().get(2);
        // The bracket encloses only the pair joined by operator 3, operator 2 prints as "&", and
        // each condition prints through its own toString.
        assertEquals("(" + a + " or " + b + ") & " + c, bracketed.toExpression(""));
    }

    @Test
    public void inversionAppliesToMarkedConditionsOnly() {
        setState(false, false, false);
        // Clearing the call number makes ActiveCallCondition's raw result false for the last
        // check.
        env.setCallNumber(null);
        ScreenCondition screen = new ScreenCondition();
        screen.setInverted(true);
        // The screen is off, so the raw result is false and the inverted check returns true.
        assertTrue(screen.check(env));
        assertTrue(screen.isSatisfied());

        // not a ConditionMarker: check ignores the inversion
        long now = System.currentTimeMillis();
        // Now lies inside the window from one second ago to a minute ahead, so the raw result is
        // true.
        EpochCondition epoch = new EpochCondition(now - 1000, now + 60000);
        epoch.setInverted(true);
        assertTrue(epoch.check(env));
        // isSatisfied applies the inversion that check left out: true inverted reads false.
        assertFalse(epoch.isSatisfied());

        // contact conditions invert inside evaluate: no call, inverted, holds
        ActiveCallCondition call = new ActiveCallCondition();
        call.setInverted(true);
        assertTrue(call.check(env));
        assertTrue(call.isSatisfied());
    }

    @Test
    public void replacedContactsMatchNoMore() {
        InCallCondition call = new InCallCondition("<none>");
        call.setContacts(Arrays.asList(new ContactInfo("Ann", "5551234"), new ContactInfo("Bob", "5559876")));
        // The second call replaces the list rather than adding to it, so Ann's number no longer
        // matches.
        call.setContacts(Arrays.asList(new ContactInfo("Bob", "5559876")));
        env.setCallNumber("5551234");
        assertFalse(call.check(env));
        env.setCallNumber("5559876");
        assertTrue(call.check(env));
    }

    @Test
    public void delaysHoldTheChangeUntilTheyRunOut() {
        Rule rule = rule();
        rule.activateDelay = 60000;
        // With a 60 s activate delay, the first true evaluation only starts the timer and the rule
        // stays inactive.
        assertFalse(fires(rule, true, false, false));
        assertTrue(rule.isTimerActive());
        // delayTimer holds the start of the wait and getDurationMillis is that start plus the
        // delay, which is the deadline to pass.
        assertEquals(rule.delayTimer + 60000, rule.getDurationMillis());
        // Moving the start back 61 s puts the deadline 1 s in the past. The next evaluation
        // therefore activates the rule and resets the timer to 0.
        rule.delayTimer -= 61000;
        assertTrue(fires(rule, true, false, false));
        assertEquals(0, rule.delayTimer);

        rule.deactivateDelay = 60000;
        // Turning the screen off now only starts the deactivate timer; the rule stays active.
        assertTrue(fires(rule, false, false, false));
        long started = rule.delayTimer;
        assertTrue(started > 0);
        // flipping back before the deadline keeps the timer running from the first change
        assertTrue(fires(rule, true, false, false));
        assertEquals(started, rule.delayTimer);
        // a timer that ran out after the flip back is cleared and nothing changes
        rule.delayTimer -= 61000;
        // The deadline has passed but the condition holds again, so the rule stays active and the
        // timer is cleared.
        assertTrue(fires(rule, true, false, false));
        assertEquals(0, rule.delayTimer);
    }
}
