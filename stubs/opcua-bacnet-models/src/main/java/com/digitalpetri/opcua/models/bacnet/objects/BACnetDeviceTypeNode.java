// Stand-in for BACnetDeviceTypeNode of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.objects;

import com.digitalpetri.opcua.models.bacnet.BacnetNamespace;
import org.eclipse.milo.opcua.sdk.server.model.objects.BaseObjectTypeNode;
import org.eclipse.milo.opcua.sdk.server.model.variables.BaseDataVariableTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.AccessRestrictionType;
import org.eclipse.milo.opcua.stack.core.types.structured.RolePermissionType;

/** Instance of BACnetDeviceType; each getter returns the child of that browse name, or null where an optional child was left out. */
public class BACnetDeviceTypeNode extends BACnetObjectTypeNode {
    public BACnetDeviceTypeNode(UaNodeContext context, NodeId nodeId, QualifiedName browseName, LocalizedText displayName,
                 LocalizedText description, UInteger writeMask, UInteger userWriteMask,
                 RolePermissionType[] rolePermissions, RolePermissionType[] userRolePermissions,
                 AccessRestrictionType accessRestrictions) {
        super(context, nodeId, browseName, displayName, description, writeMask, userWriteMask,
            rolePermissions, userRolePermissions, accessRestrictions);
    }

    public BaseDataVariableTypeNode getSystemStatusNode() {
        return BacnetNamespace.child(this, "System_Status", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getVendorNameNode() {
        return BacnetNamespace.child(this, "Vendor_Name", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getVendorIdentifierNode() {
        return BacnetNamespace.child(this, "Vendor_Identifier", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getModelNameNode() {
        return BacnetNamespace.child(this, "Model_Name", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getFirmwareRevisionNode() {
        return BacnetNamespace.child(this, "Firmware_Revision", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getApplicationSoftwareVersionNode() {
        return BacnetNamespace.child(this, "Application_Software_Version", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getProtocolVersionNode() {
        return BacnetNamespace.child(this, "Protocol_Version", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getProtocolRevisionNode() {
        return BacnetNamespace.child(this, "Protocol_Revision", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getProtocolServicesSupportedNode() {
        return BacnetNamespace.child(this, "Protocol_Services_Supported", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getProtocolObjectTypesSupportedNode() {
        return BacnetNamespace.child(this, "Protocol_Object_Types_Supported", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getMaxApduLengthAcceptedNode() {
        return BacnetNamespace.child(this, "Max_APDU_Length_Accepted", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getSegmentationSupportedNode() {
        return BacnetNamespace.child(this, "Segmentation_Supported", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getApduTimeoutNode() {
        return BacnetNamespace.child(this, "APDU_Timeout", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getNumberOfApduRetriesNode() {
        return BacnetNamespace.child(this, "Number_Of_APDU_Retries", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getDeviceAddressBindingNode() {
        return BacnetNamespace.child(this, "Device_Address_Binding", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getDatabaseRevisionNode() {
        return BacnetNamespace.child(this, "Database_Revision", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getSerialNumberNode() {
        return BacnetNamespace.child(this, "Serial_Number", BaseDataVariableTypeNode.class);
    }

    public BaseObjectTypeNode getObjectListNode() {
        return BacnetNamespace.child(this, "Object_List", BaseObjectTypeNode.class);
    }
}
