/*
 * Edits a BatteryCondition through one single-choice list: one row per charger state, then a last
 * row for a battery-below-threshold choice whose label shows the SeekBar's percentage. The chosen
 * row index doubles as the charger state. onConfirm stores it, or, when the last row is chosen,
 * stores the SeekBar value as the threshold instead. Moving the SeekBar selects the last row
 * automatically.
 */
package com.torrovo.profiles.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.torrovo.profiles.R;
import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.manager.rulesengine.BatteryCondition;

public class BatteryConditionActivity extends BaseConditionActivity
  implements AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener
{
  /**
   * Sized one past CHARGER_NAMES so lastIndex always addresses the threshold row; e.g. with three
   * charger names, rows 0 to 2 are charger states and row 3 is the threshold.
   */
  private static String[] levelLabels = new String[BatteryCondition.CHARGER_NAMES.length + 1];
  private static final int lastIndex = levelLabels.length - 1;
  private BatteryCondition batteryRule;
  private String percentFormat;
  private ListView list;
  private ArrayAdapter adapter;
  private int selectedIndex;
  private int progress;

  public final void onConfirm()
  {
    if (selectedIndex != lastIndex)
    {
      batteryRule.setChargerState(selectedIndex);
      return;
    }
    batteryRule.setBatteryThreshold(progress);
  }

  protected final void onRuleReady(Bundle savedInstanceState)
  {
    batteryRule= (BatteryCondition)ruleItem;
    percentFormat = getText(R.string.battery_less_perc).toString();
    int threshold = batteryRule.getBatteryThreshold();
    progress = threshold;
    SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
    seekBar.setMax(100);
    seekBar.setProgress(threshold);
    seekBar.setOnSeekBarChangeListener(this);
    this.list= ((ListView)findViewById(R.id.list));
    for (int i = 0; i < BatteryCondition.CHARGER_NAMES.length; i++)
      levelLabels[i] = BatteryCondition.getChargerName(i);
    levelLabels[lastIndex] = AppInitializer.getString(R.string.battery_less);
    adapter= new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, levelLabels);
    list.setAdapter(adapter);
    list.setItemsCanFocus(false);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // A charger state of -1 means the condition uses the threshold, so the last row is checked and
    // its label filled with the stored percentage.
    selectedIndex = batteryRule.getChargerState();
    if (selectedIndex == -1)
    {
      selectedIndex = lastIndex;
      levelLabels[lastIndex] = String.format(percentFormat, batteryRule.getBatteryThreshold());
    }
    list.setItemChecked(selectedIndex, true);
    list.setOnItemClickListener(this);
  }

  protected final int getLayoutResId()
  {
    return R.layout.battery_condition;
  }

  public void onItemClick(AdapterView parent, View v, int pos, long id)
  {
    selectedIndex = pos;
  }

  public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch)
  {
    // Rewrites the threshold label in the array the adapter reads, and notifyDataSetChanged makes
    // the list redraw it.
    levelLabels[lastIndex] = String.format(percentFormat, value);
    progress = value;
    selectedIndex = lastIndex;
    list.setItemChecked(lastIndex, true);
    adapter.notifyDataSetChanged();
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public void onStopTrackingTouch(SeekBar seekbar)
  {
  }
}
