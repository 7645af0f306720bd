package com.torrovo.profiles.manager;

import com.torrovo.profiles.manager.rulesengine.CellInfo;

/**
 * Callback for a selected entry, which arrives as a CellInfo.
 */
interface RuleSelectionListener
{

	public abstract void onRuleSelected(CellInfo cellinfo);
}
