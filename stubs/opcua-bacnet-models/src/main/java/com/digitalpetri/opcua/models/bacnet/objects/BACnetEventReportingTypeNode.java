// Stand-in for BACnetEventReportingTypeNode of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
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

/** Instance of BACnetEventReportingType; each getter returns the child of that browse name, or null where an optional child was left out. */
public class BACnetEventReportingTypeNode extends BaseObjectTypeNode {
    public BACnetEventReportingTypeNode(UaNodeContext context, NodeId nodeId, QualifiedName browseName, LocalizedText displayName,
                 LocalizedText description, UInteger writeMask, UInteger userWriteMask,
                 RolePermissionType[] rolePermissions, RolePermissionType[] userRolePermissions,
                 AccessRestrictionType accessRestrictions) {
        super(context, nodeId, browseName, displayName, description, writeMask, userWriteMask,
            rolePermissions, userRolePermissions, accessRestrictions);
    }

    public BaseDataVariableTypeNode getEventStateNode() {
        return BacnetNamespace.child(this, "Event_State", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getAckedTransitionsNode() {
        return BacnetNamespace.child(this, "Acked_Transitions", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getEventEnableNode() {
        return BacnetNamespace.child(this, "Event_Enable", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getEventTimeStampsNode() {
        return BacnetNamespace.child(this, "Event_Time_Stamps", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getNotificationClassNode() {
        return BacnetNamespace.child(this, "Notification_Class", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getNotifyTypeNode() {
        return BacnetNamespace.child(this, "Notify_Type", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getEventMessageTextsNode() {
        return BacnetNamespace.child(this, "Event_Message_Texts", BaseDataVariableTypeNode.class);
    }
}
