/*
 * The service calls it through its cellChangeListener field, and only when one is set.
 */
package com.torrovo.profiles.manager;

import com.torrovo.profiles.manager.rulesengine.CellInfo;

/**
 * Callback for a change of the current cell, which arrives as a CellInfo.
 */
interface CellChangeListener
{

	public abstract void onCellChanged(CellInfo cell);
}
