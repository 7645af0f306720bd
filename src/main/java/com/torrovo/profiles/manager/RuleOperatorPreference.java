/*
 * Preference row for one OperatorCondition in EditRuleActivity. Its button shows the condition's
 * operator and opens a dialog to choose another, and the row's active state follows whether the
 * condition is satisfied. The button is hidden on the last condition in the rule's list. Operators
 * are codes 1, 2 and 3, each with its own label and background.
 */
package com.torrovo.profiles.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.OperatorCondition;

import java.util.List;

final class RuleOperatorPreference extends EditRuleActivity.RuleItemStatePreference implements View.OnClickListener{
	final EditRuleActivity activity;

	OperatorCondition condition;

	public RuleOperatorPreference(EditRuleActivity activity, Context context, OperatorCondition condition) {
		super(context, null, android.R.attr.preferenceScreenStyle);
		this.activity = activity; 
		this.condition = condition;
	}
	
	static void setOperatorStyle(Button button, int operator){
		// Codes 2, 3 and 1 each set their own text and background, and any other code leaves the
		// button unchanged.
		switch (operator){
		case 2:
			button.setText(R.string.rule_op_and);
			button.setBackgroundResource(R.drawable.btn_small_green);
			break;
		case 3:
			button.setText(R.string.rule_op_or_br);
			button.setBackgroundResource(R.drawable.btn_small_red);
			break;
		case 1:
			button.setText(R.string.rule_op_or);
			button.setBackgroundResource(R.drawable.btn_small_blue);
			break;
		}
	}
	
	@Override
	protected final boolean isActive() {
		return this.condition.isSatisfied();
	}

	protected final void onBindView(View view){
		super.onBindView(view);

		// The layout may lack button1, in which case only the base binding happens.
		Button operatorPicker = ((Button)view.findViewById(android.R.id.button1));
		if(operatorPicker!=null){
			List<OperatorCondition> conditions = this.activity.rule.getConditions();
			int index = conditions.indexOf(this.condition);
			int conditionCount = conditions.size();
			// Hidden on the last condition: with 3 conditions, index 2 plus 1 equals the count. A
			// condition missing from the list gives index -1 and is hidden only when the list is
			// empty.
			if((index+1)==conditionCount){
				// INVISIBLE rather than GONE keeps this row's layout the same as rows that show a
				// button.
				operatorPicker.setVisibility(View.INVISIBLE);
			}
			else{
				operatorPicker.setVisibility(View.VISIBLE);
				operatorPicker.setOnClickListener(this);
				setOperatorStyle(operatorPicker, this.condition.operator);
			}
		}
	}

	public final void onClick(View view) {
		if(view.getId()==android.R.id.button1){
			Button button = (Button) view;
			short operator = this.condition.operator;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.rule_choose_op);

			// map the operator to its position in the choice list
			int selectedIndex = 2;
			// Operator 3 maps to row 0, operator 2 to row 1, and anything else, including 1, to
			// row 2 of R.array.rule_condition_op.
			if(operator==3)
		     	selectedIndex = 0;
			else if(operator==2)
		     	selectedIndex = 1;
		        
			// The chosen row is handled by ActionChoiceListener, which is given this preference,
			// the button and the activity.
			builder.setSingleChoiceItems(R.array.rule_condition_op, selectedIndex, new ActionChoiceListener(this, button, activity))
			.create()
			.show();
		}
	}
}
