/*
 * Acts as a nested UDT instance member that has no members of its own and forwards every member
 * and property event to the owning UdtNode. Incoming member ids are first mapped into this node's
 * inherited-id space. Events pass upward only while an owning UdtNode is set.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CompositeTagDefinition extends AbstractComplexTagDefinitionNode {

    public CompositeTagDefinition(NodeId id, GatewayProviderContext context) {
        super(id, context);
    }

    @Override
    public boolean allowsNewChildren() {
        // Direct child creation is refused; member changes reach the tree only by being forwarded
        // to the owning UDT.
        return false;
    }

    @Override
    public UdtNode getOwner() {
        StructureNode n = super.getOwner();
        // Yields null both when there is no owner and when the owner is not a UdtNode; only
        // onSuperMembersChanged checks for this.
        return n != null && n instanceof UdtNode ? (UdtNode) n : null;
    }

    protected NodeId createInheritedMemberId(NodeId id) {
        // Rewrites a member id from the super definition so it is relative to this node's id.
        return getId().inheritedMemberId(id);
    }

    @Override
    public void fireMemberPropertiesChanged(NodeId memberId, Collection<Property<?>> properties, boolean fromOnSuper) {
        getOwner().fireMemberPropertiesChanged(memberId, properties, fromOnSuper);
    }

    @Override
    public void fireMembersChanged(NodeId memberId, NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
        getOwner().fireMembersChanged(memberId, typeDefId, newMembers, invalidMembers, deletedMembers);
    }

    @Override
    public void onTypeNameRefactor(String newTypeId) {
        getLogger().tracef("[%s] Type id refactored to '%s'", getId(), newTypeId);
        persistProperty(WellKnownTagProps.TypeId, newTypeId);
    }

    @Override
    public void onSuperPropertiesChanged(NodeId memberId, Collection<Property<?>> properties) {
        // A null member id stands for the base definition, so this node's own id is reported with
        // fromOnSuper set to true.
        NodeId nodeId = (memberId == null) ? getId() : createInheritedMemberId(memberId);

        getOwner().fireMemberPropertiesChanged(nodeId, properties, true);
    }

    @Override
    public void onSuperMembersChanged(NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
        UdtNode owner = getOwner();
        if (owner == null) {
            getLogger().warnf("[%s] Composite tag '%s': invalid owner", getId(), getName());
        } else {
            // Passing this node's id as the member id lets the owner place new, invalid and
            // deleted members beneath this node.
            getOwner().fireMembersChanged(getId(), typeDefId, newMembers, invalidMembers, deletedMembers);
        }
    }

    @Override
    @NotNull
    public TagObjectType getCoreType() {
        // Reported as an instance even though the class extends a definition node.
        return TagObjectType.UdtInstance;
    }

}
