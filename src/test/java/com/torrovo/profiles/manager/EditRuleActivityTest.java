package com.torrovo.profiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.SeekBar;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.BatteryCondition;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/**
 * The rule editor opens the rule its caller names by "rule_uid", and a condition added from its
 * menu is edited in its own screen and lands in that rule.
 */
@RunWith(RobolectricTestRunner.class)
public class EditRuleActivityTest {
    private Rule rule;
    private ActivityController<EditRuleActivity> controller;
    private EditRuleActivity editor;

    @Before
    public void openEditor() {
        AppInitializer.init(RuntimeEnvironment.getApplication());
        rule = RulesManager.getInstance().createRule();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditRuleActivity.class)
                .putExtra("rule_uid", rule.getId());
        controller = Robolectric.buildActivity(EditRuleActivity.class, intent).setup();
        editor = controller.get();
    }

    @Test
    public void opensTheRuleNamedByItsCaller() {
        assertSame(rule, editor.rule);
        // Conditions category, its info row, Actions category, its info row.
        assertEquals(4, editor.getListView().getCount());
        Preference info = (Preference) editor.getListView().getItemAtPosition(1);
        assertEquals(editor.getString(R.string.no_conditions_title), info.getTitle());
    }

    @Test
    public void conditionAddedThroughItsEditorLandsInTheRule() {
        assertTrue(editor.onOptionsItemSelected(new RoboMenuItem(R.id.battery_condition)));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        controller.pause();
        assertEquals(BatteryConditionActivity.class.getName(), started.intent.getComponent().getClassName());

        BatteryConditionActivity itemEditor =
                Robolectric.buildActivity(BatteryConditionActivity.class, started.intent).setup().get();
        ((SeekBar) itemEditor.findViewById(R.id.seekbar)).setProgress(30);
        itemEditor.findViewById(R.id.ok).performClick();
        assertTrue(itemEditor.isFinishing());

        BatteryCondition condition = (BatteryCondition) rule.getConditions().get(0);
        assertTrue(condition.isEnabled());
        assertEquals(-1, condition.getChargerState());
        assertEquals(30, condition.getBatteryThreshold());

        // The editor sets no result; back in the rule editor the condition gets the AND operator
        // and its row shows after the Conditions category.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, condition.operator);
        Preference row = (Preference) editor.getListView().getItemAtPosition(1);
        assertEquals(String.valueOf(condition.getId()), row.getKey());
    }
}
