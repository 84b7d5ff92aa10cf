// Stand-in for BACnetObjectTypeNode of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.objects;

import com.digitalpetri.opcua.models.bacnet.BacnetNamespace;
import org.eclipse.milo.opcua.sdk.server.model.objects.BaseObjectTypeNode;
import org.eclipse.milo.opcua.sdk.server.model.variables.BaseDataVariableTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.AccessRestrictionType;
import org.eclipse.milo.opcua.stack.core.types.structured.RolePermissionType;

/** Instance of BACnetObjectType; each getter returns the child of that browse name, or null where an optional child was left out. */
public class BACnetObjectTypeNode extends BaseObjectTypeNode {
    public BACnetObjectTypeNode(UaNodeContext context, NodeId nodeId, QualifiedName browseName, LocalizedText displayName,
                 LocalizedText description, UInteger writeMask, UInteger userWriteMask,
                 RolePermissionType[] rolePermissions, RolePermissionType[] userRolePermissions,
                 AccessRestrictionType accessRestrictions) {
        super(context, nodeId, browseName, displayName, description, writeMask, userWriteMask,
            rolePermissions, userRolePermissions, accessRestrictions);
    }

    public BaseDataVariableTypeNode getObjectIdentifierNode() {
        return BacnetNamespace.child(this, "Object_Identifier", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getProfileNameNode() {
        return BacnetNamespace.child(this, "Profile_Name", BaseDataVariableTypeNode.class);
    }

    public BaseDataVariableTypeNode getPropertyListNode() {
        return BacnetNamespace.child(this, "Property_List", BaseDataVariableTypeNode.class);
    }
    public UInteger getObjectIdentifier() {
        BaseDataVariableTypeNode node = getObjectIdentifierNode();
        return node == null ? null : (UInteger) node.getValue().getValue().getValue();
    }

    public void setObjectIdentifier(UInteger value) {
        getObjectIdentifierNode().setValue(new DataValue(new Variant(value)));
    }
}
