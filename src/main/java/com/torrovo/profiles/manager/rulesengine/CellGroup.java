package com.torrovo.profiles.manager.rulesengine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * CellInfo entries deduplicated through CellInfo.equals, plus a summary and counts rebuilt by
 * updateSummary.
 */
public final class CellGroup {
        
	public int activeCount;
	public int inactiveCount;
	public String summary;
        
	public final int size() {
		return conditions.size();
	}
        
	public final CellInfo get(int idx) {
		return (CellInfo) conditions.get(idx);
	}

	public final void addAll(Collection conditions) {
		this.conditions.addAll(conditions);
	}
        
	/**
	 * Rejects null, invalid or already present entries.
	 */
	public final boolean addIfAbsent(CellInfo cellInfo) {
		boolean added = false;
		if (cellInfo != null
				&& cellInfo.isValid() && conditions.indexOf(cellInfo) == -1) {
			conditions.add(cellInfo);
			added = true;
		}
		return added;
	}

	public final Collection getConditions() {
		return conditions;
	}
        
	/**
	 * A known entry keeps its identity and only takes the new start and end times. current becomes
	 * the stored entry, or null for null or invalid input. Returns true only on append.
	 */
	public final boolean addOrUpdate(CellInfo cellInfo) {
		boolean added = false;
		if (cellInfo != null
				&& cellInfo.isValid()) {
			CellInfo entry;
			int idx = conditions.indexOf(cellInfo);
			if (idx == -1) {
				conditions.add(cellInfo);
				entry = cellInfo;
				added = true;
			} else {
				entry = (CellInfo) conditions.get(idx);
				entry.startTime = cellInfo.startTime;
				entry.endTime = cellInfo.endTime;
			}
			current = entry;
		} else {
			current = null;
		}
		return added;
	}
        
	/**
	 * Each label is listed once. Labels A, B, A give "A, B" with activeCount 3. A label already
	 * contained in the text is also skipped.
	 */
	public final void updateSummary() {
		String text = "";
		int active = 0, inactive = 0;
		for (Iterator it = conditions.iterator(); it.hasNext();) {
			CellInfo cInfo = (CellInfo) it.next();
			if (cInfo.hasLabel()) {
				if (text.indexOf(cInfo.getLabel()) == -1) {
					text += cInfo.getLabel() + ", ";
				}
				active++;
			} else {
				inactive++;
			}
		}
		if (!TextUtils.isEmpty(text)) {
			// Strips the trailing ", ".
			text = text.substring(0, text.length() - 2);
		}
		summary = text;
		activeCount = active;
		inactiveCount = inactive;
	}
        
	public final boolean isChecked(CellInfo cInfo) {
		// current may be null here.
		return cInfo.isSameCell(current);
	}

	private CellInfo current;
	private List conditions = new ArrayList();

	public final void removeCondition(CellInfo cInfo) {
		conditions.remove(cInfo);
	}
}
