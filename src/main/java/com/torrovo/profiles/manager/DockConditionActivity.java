/*
 * Edits a DockCondition by picking one of three dock states from a single-choice list whose row
 * index is the stored dock state; onConfirm copies the picked index into the condition.
 */
package com.torrovo.profiles.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.DockCondition;

public class DockConditionActivity extends BaseConditionActivity
  implements AdapterView.OnItemClickListener
{
  private DockCondition dockRule;
  private static String[] dockLabels = new String[3];
  private int selectedDock;

  public final void onConfirm()
  {
    this.dockRule.setDockState(this.selectedDock);
  }

  protected final void onRuleReady(Bundle savedInstanceState)
  {
    this.dockRule= ((DockCondition)this.ruleItem);
    ListView list =  (ListView)findViewById(R.id.list);

    // Fills all three rows, indexes 0 to 2, with the state names DockCondition gives for those
    // values.
    for (int i = 0; i <= 2; i++)
      dockLabels[i] = DockCondition.getStateName(i);
    ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, dockLabels);
    list.setAdapter(adapter);
    // The stored dock state is used directly as the row to check, so it has to be 0, 1 or 2.
    list.setItemChecked(this.dockRule.getDockState(), true);
    list.setOnItemClickListener(this);
  }

  protected final int getLayoutResId()
  {
    return R.layout.dock_condition;
  }

  public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
  {
    this.selectedDock= pos;
    // Any row tap enables OK.
    if (!this.okButton.isEnabled())
      this.okButton.setEnabled(true);
  }
}
