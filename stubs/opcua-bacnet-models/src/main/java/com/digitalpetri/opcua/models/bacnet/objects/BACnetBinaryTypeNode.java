// Stand-in for BACnetBinaryTypeNode of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.objects;

import com.digitalpetri.opcua.models.bacnet.BacnetNamespace;
import org.eclipse.milo.opcua.sdk.server.model.variables.BaseDataVariableTypeNode;
import org.eclipse.milo.opcua.sdk.server.model.variables.TwoStateDiscreteTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.AccessRestrictionType;
import org.eclipse.milo.opcua.stack.core.types.structured.RolePermissionType;

/** Instance of BACnetBinaryType; each getter returns the child of that browse name, or null where an optional child was left out. */
public class BACnetBinaryTypeNode extends BACnetObjectTypeNode {
    public BACnetBinaryTypeNode(UaNodeContext context, NodeId nodeId, QualifiedName browseName, LocalizedText displayName,
                 LocalizedText description, UInteger writeMask, UInteger userWriteMask,
                 RolePermissionType[] rolePermissions, RolePermissionType[] userRolePermissions,
                 AccessRestrictionType accessRestrictions) {
        super(context, nodeId, browseName, displayName, description, writeMask, userWriteMask,
            rolePermissions, userRolePermissions, accessRestrictions);
    }

    public TwoStateDiscreteTypeNode getPresentValueNode() {
        return BacnetNamespace.child(this, "Present_Value", TwoStateDiscreteTypeNode.class);
    }

    public BaseDataVariableTypeNode getStatusFlagsNode() {
        return BacnetNamespace.child(this, "Status_Flags", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getOutOfServiceNode() {
        return BacnetNamespace.child(this, "Out_Of_Service", BaseDataVariableTypeNode.class);
    }

    public BACnetChangeOfStateCountTypeNode getChangeOfStateNode() {
        return BacnetNamespace.child(this, "ChangeOfState", BACnetChangeOfStateCountTypeNode.class);
    }

    public BACnetElapsedActiveTimeTypeNode getElapsedActiveTimeNode() {
        return BacnetNamespace.child(this, "ElapsedActiveTime", BACnetElapsedActiveTimeTypeNode.class);
    }

    public BACnetEventReportingTypeNode getEventReportingNode() {
        return BacnetNamespace.child(this, "EventReporting", BACnetEventReportingTypeNode.class);
    }
}
