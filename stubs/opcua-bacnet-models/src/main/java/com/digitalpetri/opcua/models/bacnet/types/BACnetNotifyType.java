// Stand-in for BACnetNotifyType of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import org.eclipse.milo.opcua.stack.core.types.UaEnumeratedType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public enum BACnetNotifyType implements UaEnumeratedType {
    ALARM(0),
    EVENT(1),
    ACK_NOTIFICATION(2);

    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3105);

    private final int value;

    BACnetNotifyType(int value) {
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
    public static BACnetNotifyType from(int value) {
        for (BACnetNotifyType v : values()) {
            if (v.value == value) return v;
        }
        return null;
    }
}
