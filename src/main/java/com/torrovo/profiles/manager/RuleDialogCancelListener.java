/*
 * Dialog button handler bound to the rules list screen; its click does nothing, so only the
 * dialog's own dismissal takes effect.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

final class RuleDialogCancelListener implements android.content.DialogInterface.OnClickListener
{
	private ListRulesActivity activity;

	RuleDialogCancelListener(ListRulesActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
