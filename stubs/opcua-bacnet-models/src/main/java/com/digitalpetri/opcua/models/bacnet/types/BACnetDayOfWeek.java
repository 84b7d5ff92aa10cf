// Stand-in for BACnetDayOfWeek of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import org.eclipse.milo.opcua.stack.core.types.UaEnumeratedType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public enum BACnetDayOfWeek implements UaEnumeratedType {
    MONDAY(1),
    TUESDAY(2),
    WEDNESDAY(3),
    THURSDAY(4),
    FRIDAY(5),
    SATURDAY(6),
    SUNDAY(7),
    UNSPECIFIED(255);

    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3108);

    private final int value;

    BACnetDayOfWeek(int value) {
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
    public static BACnetDayOfWeek from(int value) {
        for (BACnetDayOfWeek v : values()) {
            if (v.value == value) return v;
        }
        return null;
    }
}
