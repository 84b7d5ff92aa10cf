// Stand-in for BACnetSegmentation of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import org.eclipse.milo.opcua.stack.core.types.UaEnumeratedType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public enum BACnetSegmentation implements UaEnumeratedType {
    SEGMENTED_BOTH(0),
    SEGMENTED_TRANSMIT(1),
    SEGMENTED_RECEIVE(2),
    NO_SEGMENTATION(3);

    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3103);

    private final int value;

    BACnetSegmentation(int value) {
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
    public static BACnetSegmentation from(int value) {
        for (BACnetSegmentation v : values()) {
            if (v.value == value) return v;
        }
        return null;
    }
}
