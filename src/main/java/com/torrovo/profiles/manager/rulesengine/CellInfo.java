package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;

/**
 * A radio cell as two numbers ("cell:area"), with the time it was seen and the name of the
 * location it belongs to.
 */
public class CellInfo {

	protected int cellId = -1, areaCode = -1;
	public long startTime, endTime;
	private String label;

	public CellInfo() {
	}

	/** A GSM or CDMA cell, or an invalid cell for anything else. */
	public static CellInfo create(Context context, CellLocation location) {
		if (location instanceof GsmCellLocation) return new GsmCellInfo(location);
		if (location instanceof CdmaCellLocation) return new CdmaCellInfo(location);
		return new CellInfo();
	}

	public boolean isValid() {
		return cellId != -1 && areaCode != -1;
	}

	public boolean isSameCell(CellInfo other) {
		return other != null && other.cellId == cellId && other.areaCode == areaCode;
	}

	/** Reads the form toKey and toString write; any other text throws NumberFormatException. */
	public void parse(String key) {
		int sep = key.indexOf(':');
		if (sep < 0) throw new NumberFormatException(key);
		cellId = Integer.parseInt(key.substring(0, sep).trim());
		areaCode = Integer.parseInt(key.substring(sep + 1).trim());
	}

	public String toKey() {
		return cellId + ":" + areaCode;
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
		return cellId * 31 + areaCode;
	}

	@Override
	public String toString() {
		return toKey();
	}
}
