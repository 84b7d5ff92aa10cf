// Stand-in for BACnetDeviceStatus of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import org.eclipse.milo.opcua.stack.core.types.UaEnumeratedType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public enum BACnetDeviceStatus implements UaEnumeratedType {
    OPERATIONAL(0),
    OPERATIONAL_READ_ONLY(1),
    DOWNLOAD_REQUIRED(2),
    DOWNLOAD_IN_PROGRESS(3),
    NON_OPERATIONAL(4),
    BACKUP_IN_PROGRESS(5);

    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3102);

    private final int value;

    BACnetDeviceStatus(int value) {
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
    public static BACnetDeviceStatus from(int value) {
        for (BACnetDeviceStatus v : values()) {
            if (v.value == value) return v;
        }
        return null;
    }
}
