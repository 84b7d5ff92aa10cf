// Stand-in for BACnetBinaryOutputTypeNode of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.objects;

import com.digitalpetri.opcua.models.bacnet.BacnetNamespace;
import org.eclipse.milo.opcua.sdk.server.model.variables.BaseDataVariableTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.AccessRestrictionType;
import org.eclipse.milo.opcua.stack.core.types.structured.RolePermissionType;

/** Instance of BACnetBinaryOutputType; each getter returns the child of that browse name, or null where an optional child was left out. */
public class BACnetBinaryOutputTypeNode extends BACnetBinaryTypeNode {
    public BACnetBinaryOutputTypeNode(UaNodeContext context, NodeId nodeId, QualifiedName browseName, LocalizedText displayName,
                 LocalizedText description, UInteger writeMask, UInteger userWriteMask,
                 RolePermissionType[] rolePermissions, RolePermissionType[] userRolePermissions,
                 AccessRestrictionType accessRestrictions) {
        super(context, nodeId, browseName, displayName, description, writeMask, userWriteMask,
            rolePermissions, userRolePermissions, accessRestrictions);
    }

    public BaseDataVariableTypeNode getDeviceTypeNode() {
        return BacnetNamespace.child(this, "Device_Type", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getPolarityNode() {
        return BacnetNamespace.child(this, "Polarity", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getPriorityArrayNode() {
        return BacnetNamespace.child(this, "Priority_Array", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getRelinquishDefaultNode() {
        return BacnetNamespace.child(this, "Relinquish_Default", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getMinimumOffTimeNode() {
        return BacnetNamespace.child(this, "Minimum_Off_Time", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getMinimumOnTimeNode() {
        return BacnetNamespace.child(this, "Minimum_On_Time", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getFeedbackValueNode() {
        return BacnetNamespace.child(this, "Feedback_Value", BaseDataVariableTypeNode.class);
    }
}
