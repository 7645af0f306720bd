/*
 * Base screen for editing one condition or action of a rule. onCreate inflates the subclass's
 * layout, wires OK to onClick and the optional cancel button to a BaseRuleSaveListener, then looks
 * up the rule and item from the rule_uid and item_uid extras. Subclasses fill in the hooks
 * onRuleLoaded, onConfirm and onSaved. On OK the item is enabled, the rule is saved through
 * RulesManager and the activity finishes.
 */
package com.torrovo.profiles.manager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Condition;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

public abstract class BaseRuleItemActivity extends Activity
  implements View.OnClickListener
{
  protected Rule rule;

  /**
   * The condition or action of the rule being edited
   */
  protected Condition ruleItem;
  
  Button okButton;

  public void onConfirm()
  {
  }

  /**
   * Enables OK only while the list has a checked row; INVALID_POSITION means nothing is chosen.
   */
  protected final void updateOkButton(ListView lv)
  {
    okButton.setEnabled(lv.getCheckedItemPosition() != ListView.INVALID_POSITION);
  }

  protected abstract int getLayoutResId();

  protected void onRuleLoaded()
  {
  }

  public void onSaved()
  {
  }

  public void onClick(View view)
  {
    onConfirm();
    ruleItem.setEnabled(true);
    RulesManager.getInstance().saveRule(this, rule);
    onSaved();
    finish();
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, because Android does not accept window feature requests
    // once content is set.
    requestWindowFeature(Window.FEATURE_LEFT_ICON);
    setContentView(getLayoutResId());

    Button cancelButton = ((Button)findViewById(R.id.cancel));
    if (cancelButton != null)
      cancelButton.setOnClickListener(new BaseRuleSaveListener(this));

    this.okButton = ((Button)findViewById(R.id.ok));
    okButton.setOnClickListener(this);
    try
    {
      this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
      this.rule= RulesManager.getInstance().getRules().findRuleById(ActivityExtras.getLongExtra(this, "rule_uid"));
      // The item id is tried first as a condition, then as an action of the same rule.
      Long itemUid=ActivityExtras.getLongExtra(this, "item_uid");
      this.ruleItem= this.rule.findConditionById(itemUid);
      if (ruleItem == null) this.ruleItem= this.rule.findActionById(itemUid);
    }
    catch (Exception e)
    {
      finish();
    }
    onRuleLoaded();
  }
}
