/*
 * Specializes the rule-item editor for conditions: onCreate casts the loaded item to an
 * OperatorCondition and closes the screen when there is none. It shows the inverse-logic checkbox
 * only for ConditionMarker conditions, then hands over to the subclass through onRuleReady. On OK,
 * onClick runs the subclass's onConfirm, copies the checkbox into the inversion flag, enables the
 * condition and saves the whole rule.
 */
package com.torrovo.profiles.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.OperatorCondition;
import com.torrovo.profiles.manager.rulesengine.ConditionMarker;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

public abstract class BaseConditionActivity extends BaseRuleItemActivity
{
  /**
   * Hook for subclasses, called last in onCreate and only once condition is known to be non-null.
   */
  protected void onRuleReady(Bundle savedInstanceState){}
  private OperatorCondition condition;
  private CheckBox inverseLogicBox;

  @Override
  public void onClick(View view)
  {
    this.onConfirm();
    if (inverseLogicBox != null)
      condition.setInverted(inverseLogicBox.isChecked());
    condition.setEnabled(true);
    RulesManager.getInstance().saveRule(this, rule);
    onSaved();
    finish();
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // If super.onCreate could not load an item, ruleItem is still null and the check below closes
    // the screen before any view is touched.
    condition = ((OperatorCondition) ruleItem);
    if (condition == null)
    {
      finish();
      return;
    }
    inverseLogicBox=((CheckBox)findViewById(R.id.inverse_logic));
    if (inverseLogicBox != null)
     inverseLogicBox.setVisibility(View.GONE);
    if ((inverseLogicBox != null) && ((condition instanceof ConditionMarker)))
    {
      inverseLogicBox.setVisibility(View.VISIBLE);
      inverseLogicBox.setChecked(condition.isInverted());
    }
    onRuleReady(savedInstanceState);
  }
}
