package com.torrovo.profiles.manager.rulesengine;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;

/**
 * Stores the base station id in cellId and the network id in areaCode.
 */
public final class CdmaCellInfo extends CellInfo {
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // A raw CDMA location is compared field by field with the same pairing the constructor
        // uses.
        if (obj instanceof CdmaCellLocation) {
            CdmaCellLocation cell = (CdmaCellLocation) obj;
            return cellId == cell.getBaseStationId() && areaCode == cell.getNetworkId();
        } else if (obj instanceof CellInfo) {
            return isSameCell((CellInfo) obj);
        }

        return false;
    }

    public CdmaCellInfo(CellLocation cell) {
        // Throws ClassCastException for a location that is not CDMA.
        CdmaCellLocation cdma = (CdmaCellLocation) cell;
        cellId = cdma.getBaseStationId();
        areaCode = cdma.getNetworkId();
    }
}
