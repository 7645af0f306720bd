package com.torrovo.profiles.manager.rulesengine;

import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * A GSM cell: the cell id and the location area code.
 */
public final class GsmCellInfo extends CellInfo {

  /**
   * Throws ClassCastException for any location that is not a GsmCellLocation.
   */
  public GsmCellInfo(final CellLocation cellLocation) {
    final GsmCellLocation location = (GsmCellLocation)cellLocation;
    this.cellId = location.getCid();
    this.areaCode = location.getLac();
  }

  /**
   * Accepts a raw GsmCellLocation or another CellInfo. Anything else, including null, is unequal.
   */
  @Override
  public final boolean equals(final Object other) {
    boolean equal = false;
    if (other != null) {
      if (other instanceof GsmCellLocation) {
        final GsmCellLocation gsm = (GsmCellLocation)other;
        equal = this.cellId == gsm.getCid() && this.areaCode == gsm.getLac();
      }
      else
      if (other instanceof CellInfo) {
        equal = isSameCell((CellInfo)other);
      }
    }
    return equal;
  }
}
