/*
 * Renames the rules list's selected rule to the trimmed text of the dialog's name field and saves
 * it through the rules engine.
 */
package com.torrovo.profiles.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.torrovo.profiles.R;

final class RuleNameConfirmListener implements android.content.DialogInterface.OnClickListener
{
	private ListRulesActivity activity;

	RuleNameConfirmListener(ListRulesActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		Dialog dlg = (Dialog)dialog;

		// With no selected rule the click does nothing.
		if(activity.selectedRule == null)
			return;
		EditText edit = (EditText)dlg.findViewById(R.id.rule_name_edit);
		String newName = edit.getText().toString();
		if(newName != null)
		{
			newName = newName.trim();
		}
		// Blank or whitespace-only input leaves the rule unchanged, e.g. "  " trims to "" and is
		// skipped.
		if(!TextUtils.isEmpty(newName))
		{
			activity.selectedRule.setName(newName);
			activity.rulesEngine.saveRule(activity, activity.selectedRule);
		}
	}
}
