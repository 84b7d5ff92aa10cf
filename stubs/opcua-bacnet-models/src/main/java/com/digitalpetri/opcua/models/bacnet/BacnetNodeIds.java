// Stand-in for BacnetNodeIds of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet;

import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

/** Node ids of the BACnet types, in the BACnet namespace (this stand-in's own numbering). */
public final class BacnetNodeIds {
    public static final String NAMESPACE_URI = "http://opcfoundation.org/UA/BACnet/";

    public static final ExpandedNodeId BACnetObjectType = id(1001);
    public static final ExpandedNodeId BACnetAnalogType = id(1002);
    public static final ExpandedNodeId BACnetAnalogInputType = id(1003);
    public static final ExpandedNodeId BACnetAnalogOutputType = id(1004);
    public static final ExpandedNodeId BACnetAnalogValueType = id(1005);
    public static final ExpandedNodeId BACnetBinaryType = id(1006);
    public static final ExpandedNodeId BACnetBinaryInputType = id(1007);
    public static final ExpandedNodeId BACnetBinaryOutputType = id(1008);
    public static final ExpandedNodeId BACnetBinaryValueType = id(1009);
    public static final ExpandedNodeId BACnetMultiStateType = id(1010);
    public static final ExpandedNodeId BACnetMultiStateInputType = id(1011);
    public static final ExpandedNodeId BACnetMultiStateOutputType = id(1012);
    public static final ExpandedNodeId BACnetMultiStateValueType = id(1013);
    public static final ExpandedNodeId BACnetDeviceType = id(1014);
    public static final ExpandedNodeId BACnetEventReportingType = id(1015);
    public static final ExpandedNodeId BACnetElapsedActiveTimeType = id(1016);
    public static final ExpandedNodeId BACnetChangeOfStateCountType = id(1017);

    /** The BACnetDateTime structure's data type. */
    public static final ExpandedNodeId BACnetDateTime = id(3005);

    private BacnetNodeIds() {}

    /** The numeric node id {@code i} in the BACnet namespace. */
    public static ExpandedNodeId id(long i) {
        return ExpandedNodeId.parse("nsu=" + NAMESPACE_URI + ";i=" + i);
    }
}
