/*
 * Location condition matched against a list of known cells, with hysteresis so one cell change
 * does not flip the result. Cells come either from a ';'-separated string or from a ready
 * collection, and toString prefixes 'c' to the same ';'-joined keys. matches compares
 * Environment2's current cell with the last one seen and moves its counter only when the cell
 * changes.
 */
package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CellCondition extends RuleItem {
	private List cellIds = new ArrayList();
	private CellInfo lastCell = new CellInfo();
	/**
	 * Kept between 0 and Environment2.cellCountThreshold. It rises on each change to a listed cell
	 * and falls on each change to any other cell.
	 */
	private int matchCounter = 0;
	private boolean matched = false;

	public CellCondition(final String label, final String value) {
		super(label);
		parseCellIds(value);
	}
	
	public CellCondition(final String label, final Collection cellIds) {
		super(label);
		this.cellIds.addAll(cellIds);
		// Labels the caller's CellInfo objects themselves, since the list holds the same
		// instances.
		for (Iterator i = cellIds.iterator(); i.hasNext(); ) {
			((CellInfo)i.next()).setLabel(label);
		}
	}
	
	private void parseCellIds(String value) {
		String[] elements = value.split(";");
		// The try wraps the whole loop, so a bad element stops parsing and keeps only the cells
		// parsed before it.
		try { 
			for (final String element : elements) {
				CellInfo ci = new CellInfo();
				ci.parse(element);
				ci.setLabel(this.value);
				cellIds.add(ci);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	private String serializeCellIds() {
		StringBuffer serializedValue = new StringBuffer(100);
		for (Iterator i = cellIds.iterator(); i.hasNext(); ) {
			final CellInfo ci = (CellInfo)i.next();
			if (serializedValue.length() > 0)
				serializedValue.append(';');
			serializedValue.append(ci.toKey());
		}
		return serializedValue.toString();
	}

	@Override
	public final String getSummary() {
		return String.format(AppInitializer.getString(R.string.identified_by_cell), AppInitializer.formatCount(cellIds.size()));
	}

	@Override
	public final boolean matches(com.torrovo.profiles.manager.rulesengine.Environment2 environment) {
		final CellInfo newCell = environment.getCell();
		boolean matches = false;
		// No cell change, so the last result is repeated without moving the counter.
		if (newCell.isSameCell(lastCell)) {
			matches = this.matched;
		} else {
			final boolean isContained = cellIds.contains(newCell);
			if (isContained)
				matchCounter++;
			else 
				matchCounter--;

			if (matchCounter < 0)
				matchCounter = 0;
			if (matchCounter > Environment2.cellCountThreshold)
				matchCounter = Environment2.cellCountThreshold;
			// Entering needs the counter at the threshold and leaving needs it at 0. With
			// threshold 3, three changes into listed cells set matched. After that, two changes
			// outside leave it matched with the counter at 1, and a third clears it.
			if (matched) {
				matched = matchCounter > 0;
			} else {
				matched = (matchCounter == Environment2.cellCountThreshold);
			}
			lastCell = newCell;
			matches = matched;
		}
		
		return matches;
	}

	@Override
	public final String getType() {
		return "com.torrovo.profiles.locations.CELL";
	}

	public final List getCellIds() {
		// Returns the live list, not a copy.
		return cellIds;
	}
	
	@Override
	public final long getFlag() {
		return 2L;
	}

	@Override
	public final String toString() {
		return new StringBuilder(String.valueOf('c')).append(serializeCellIds()).toString();
	}

}
