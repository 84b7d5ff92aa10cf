// Stand-in for BACnetMonth of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import org.eclipse.milo.opcua.stack.core.types.UaEnumeratedType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public enum BACnetMonth implements UaEnumeratedType {
    JANUARY(1),
    FEBRUARY(2),
    MARCH(3),
    APRIL(4),
    MAY(5),
    JUNE(6),
    JULY(7),
    AUGUST(8),
    SEPTEMBER(9),
    OCTOBER(10),
    NOVEMBER(11),
    DECEMBER(12),
    ODD_MONTHS(13),
    EVEN_MONTHS(14),
    UNSPECIFIED(255);

    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3106);

    private final int value;

    BACnetMonth(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public ExpandedNodeId getTypeId() {
        return TYPE_ID;
    }

    /** The constant with this BACnet code, or null when the code is not one of them. */
    public static BACnetMonth from(int value) {
        for (BACnetMonth v : values()) {
            if (v.value == value) return v;
        }
        return null;
    }
}
