/*
 * Represents a UDT instance that sits as a member inside another UDT and always reports core type
 * UdtInstance. It does not accept new children, and it forwards member and property change events
 * to its owning UdtNode. Events coming from its own type definition are first turned into ids
 * under this composite, so the owner applies them to the right members.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class CompositeTagDefinition extends AbstractComplexTagDefinitionNode {

    public CompositeTagDefinition(NodeId id, GatewayProviderContext context) {
        super(id, context);
    }

    @Override public boolean allowsNewChildren() {
        return false;
    }

    /**
     * Narrows the owner to a UdtNode and returns null for any other kind of owner. Of the
     * forwarding methods here, only onSuperMembersChanged checks for that null.
     */
    public @Override UdtNode getOwner() {
        StructureNode n = super.getOwner();
        return n instanceof UdtNode udt ? udt : null;
    }

    protected NodeId createInheritedMemberId(NodeId id) {
        return getId().inheritedMemberId(id);
    }

    /**
     * Forwarded unchanged, because member ids here are already in the owner's space.
     */
    @Override public void fireMemberPropertiesChanged(NodeId memberId, Collection<Property<?>> properties,
                                                      boolean fromOnSuper) {
        getOwner().fireMemberPropertiesChanged(memberId, properties, fromOnSuper);
    }

    @Override public void fireMembersChanged(NodeId memberId,
                                             NodeId typeDefId,
                                             List<TagNode> newMembers,
                                             List<NodeId> invalidMembers,
                                             List<NodeId> deletedMembers) {
        getOwner().fireMembersChanged(memberId, typeDefId, newMembers, invalidMembers, deletedMembers);
    }

    // from parent UDT
    @Override public void onSuperPropertiesChanged(NodeId memberId, Collection<Property<?>> properties) {
        // A null member id stands for this composite itself. Any other id is mapped into its
        // inherited member space before forwarding.
        NodeId nodeId = memberId == null ? getId() : createInheritedMemberId(memberId);
        getOwner().fireMemberPropertiesChanged(nodeId, properties, true);
    }

    // from parent UDT

    @Override public void onSuperMembersChanged(NodeId typeDefId,
                                                List<TagNode> newMembers,
                                                List<NodeId> invalidMembers,
                                                List<NodeId> deletedMembers) {

        UdtNode owner = getOwner();
        if (owner == null) {
            getLogger().warnf("[%s] Composite tag '%s': invalid owner", getId(), getName());
        } else {
            // Passes this composite's id as the member id, so the owner builds the new member ids
            // under it.
            getOwner().fireMembersChanged(getId(), typeDefId, newMembers, invalidMembers, deletedMembers);
        }
    }

    @Override protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        super.configureBrowseInfo(builder);

        // The override attribute is added only when the browse request asks for folder overrides
        // and a child carries an override.
        if (builder.meta.addFolderOverrides && containsOverride(getChildren())) {
            builder.attributes(CommonTagAttributes.Override);
        }
    }

    @Override public @NonNull TagObjectType getCoreType() {
        return TagObjectType.UdtInstance;
    }
}
