package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;

/**
 * A radio cell as two numbers ("area:cell"), with the time it was seen and the name of the
 * location it belongs to.
 */
public class CellInfo {

	protected int areaCode = -1, cellId = -1;
	public long startTime, endTime;
	private String label;

	public CellInfo() {
	}

	/** A GSM or CDMA cell, or an invalid cell for anything else. */
	public static CellInfo create(Context context, CellLocation location) {
		if (location instanceof GsmCellLocation) return new CellIdentityCondition(location);
		if (location instanceof CdmaCellLocation) return new CdmaCellCondition(location);
		return new CellInfo();
	}

	public boolean isValid() {
		return areaCode != -1 && cellId != -1;
	}

	public boolean isSameCell(CellInfo other) {
		return other != null && other.areaCode == areaCode && other.cellId == cellId;
	}

	/** Reads the form toKey and toString write; any other text throws NumberFormatException. */
	public void parse(String key) {
		int sep = key.indexOf(':');
		if (sep < 0) throw new NumberFormatException(key);
		areaCode = Integer.parseInt(key.substring(0, sep).trim());
		cellId = Integer.parseInt(key.substring(sep + 1).trim());
	}

	public String toKey() {
		return areaCode + ":" + cellId;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return label;
	}

	public final boolean hasLabel() {
		return label != null && label.length() > 0;
	}

	public String describe(boolean isCurrent) {
		String text = hasLabel() ? label : AppInitializer.getString(R.string.new_cell);
		return isCurrent ? text + " " + AppInitializer.getString(R.string.current_cell) : text;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CellInfo && isSameCell((CellInfo) o);
	}

	@Override
	public int hashCode() {
		return areaCode * 31 + cellId;
	}

	@Override
	public String toString() {
		return toKey();
	}
}
