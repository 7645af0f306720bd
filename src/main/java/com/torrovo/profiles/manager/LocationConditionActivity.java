/*
 * BaseConditionActivity calls onRuleReady once ruleItem is set, and selected then starts as the
 * condition's current location name. Every resume rebuilds names from the location collection and
 * checks the row whose name equals selected. A tap replaces selected, and only onConfirm writes it
 * into the condition.
 */
package com.torrovo.profiles.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.LocationCondition;
import com.torrovo.profiles.manager.rulesengine.RuleItem;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.util.ListJoiner;

import java.util.Collection;
import java.util.Iterator;

/**
 * Lets the user pick one named location for a LocationCondition, or create a new one on the map.
 * The list is refilled on every resume, so a location created meanwhile is offered.
 */
public class LocationConditionActivity extends BaseConditionActivity implements AdapterView.OnItemClickListener {

    private LocationCondition condition;
    private String selected;
    /**
     * Filled in the collection's iteration order, so a list position is also an index here, and
     * onItemClick relies on that.
     */
    private Object[] names;

    @Override
    protected final void onRuleReady(Bundle inState) {
        condition = (LocationCondition) ruleItem;
        selected = condition.getLocationName();
        findViewById(R.id.add_new).setOnClickListener(new NewLocationClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Collection locations = RulesManager.getInstance().getLocations();
        names = new Object[locations.size()];
        int i = 0;
        for (Iterator it = locations.iterator(); it.hasNext();)
            names[i++] = ((RuleItem) it.next()).getValue();
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, names));
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // When the stored name is not among the locations, for example because it was deleted, no
        // row is checked.
        int index = ListJoiner.indexOf(names, selected);
        if (index >= 0)
            lv.setItemChecked(index, true);
        lv.setOnItemClickListener(this);
        updateOkButton(lv);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.location_condition;
    }

    public void onItemClick(AdapterView av, View v, int pos, long id) {
        selected = (String) names[pos];
        // Any pick enables OK, even a pick of the name that was already set.
        okButton.setEnabled(true);
    }

    @Override
    public final void onConfirm() {
        // selected is null only if the condition had no name and nothing was picked. The condition
        // is then left unchanged.
        if (selected != null)
            condition.setLocationName(selected);
    }
}
