// Stand-in for BACnetAnalogTypeNode of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.objects;

import com.digitalpetri.opcua.models.bacnet.BacnetNamespace;
import org.eclipse.milo.opcua.sdk.server.model.variables.AnalogItemTypeNode;
import org.eclipse.milo.opcua.sdk.server.model.variables.BaseDataVariableTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.AccessRestrictionType;
import org.eclipse.milo.opcua.stack.core.types.structured.RolePermissionType;

/** Instance of BACnetAnalogType; each getter returns the child of that browse name, or null where an optional child was left out. */
public class BACnetAnalogTypeNode extends BACnetObjectTypeNode {
    public BACnetAnalogTypeNode(UaNodeContext context, NodeId nodeId, QualifiedName browseName, LocalizedText displayName,
                 LocalizedText description, UInteger writeMask, UInteger userWriteMask,
                 RolePermissionType[] rolePermissions, RolePermissionType[] userRolePermissions,
                 AccessRestrictionType accessRestrictions) {
        super(context, nodeId, browseName, displayName, description, writeMask, userWriteMask,
            rolePermissions, userRolePermissions, accessRestrictions);
    }

    public AnalogItemTypeNode getPresentValueNode() {
        return BacnetNamespace.child(this, "Present_Value", AnalogItemTypeNode.class);
    }

    public BaseDataVariableTypeNode getStatusFlagsNode() {
        return BacnetNamespace.child(this, "Status_Flags", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getOutOfServiceNode() {
        return BacnetNamespace.child(this, "Out_Of_Service", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getCovIncrementNode() {
        return BacnetNamespace.child(this, "COV_Increment", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getResolutionNode() {
        return BacnetNamespace.child(this, "Resolution", BaseDataVariableTypeNode.class);
    }

    public BACnetEventReportingTypeNode getEventReportingNode() {
        return BacnetNamespace.child(this, "EventReporting", BACnetEventReportingTypeNode.class);
    }
}
