package com.torrovo.profiles.manager.rulesengine;

import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Condition for GSM cell identity.
 */
public final class CellIdentityCondition extends CellInfo {

  /**
   * Throws ClassCastException for any location that is not a GsmCellLocation.
   */
  public CellIdentityCondition(final CellLocation cellLocation) {
    final GsmCellLocation location = (GsmCellLocation)cellLocation;
    this.areaCode = location.getCid();
    this.cellId = location.getLac();
  }

  /**
   * Accepts a raw GsmCellLocation or another CellInfo. Anything else, including null, is unequal.
   */
  @Override
  public final boolean equals(final Object other) {
    boolean equal = false;
    if (other != null) {
      if (other instanceof GsmCellLocation) {
        final GsmCellLocation ca = (GsmCellLocation)other;
        equal = this.areaCode == ca.getCid() && this.cellId == ca.getLac();
      }
      else
      if (other instanceof CellInfo) {
        equal = isSameCell((CellInfo)other);
      }
    }
    return equal;
  }
}
