/*
 * Describes one member of a UDT definition as a folder-like node whose core type and inherited
 * flag are fixed at construction. It keeps no parameters or change handling of its own: the
 * bindable model and the member change events are forwarded to the owning UdtNode. It answers the
 * UDT structure properties from the nearest top-level UDT and adds type details to browse results
 * according to its core type.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class MemberTagDefinition extends FolderNode implements UdtNode {
    private final TagObjectType tagObjectType;
    /**
     * Whether this member comes from an inherited definition; isInheritedNode reports it, and it
     * never changes after construction.
     */
    private final boolean inherited;

    public MemberTagDefinition(NodeId id, boolean inherited, TagObjectType tagObjectType, GatewayProviderContext context) {
        super(id, context);
        this.tagObjectType = tagObjectType;
        this.inherited = inherited;
    }

    @Override
    public Optional<PropertyValueSource> getExpressionBindablePropertyModel() {
        // Members share their owner's parameter source, so expressions in a member resolve against
        // the UDT's parameters.
        return getOwner().getExpressionBindablePropertyModel();
    }

    @Override
    public boolean allowsNewChildren() {
        // Definition members cannot receive new children.
        return false;
    }

    @NotNull
    @Override
    public TagObjectType getCoreType() {
        return tagObjectType;
    }

    @Override
    public UdtNode getOwner() {
        // Requires the owner to be a UdtNode; the cast throws ClassCastException for any other
        // owner type.
        return (UdtNode) super.getOwner();
    }

    @Override
    public boolean isInheritedNode() {
        return inherited;
    }

    @Override
    public String toString() {
        return String.format("MemberTag[id=%s, name=%s]", getId(), getName());
    }

    @Override
    public void fireMemberPropertiesChanged(NodeId memberId, Collection<Property<?>> properties, boolean fromOnSuper) {
        // Passes the event up one level unchanged; the owner decides how it is handled.
        getOwner().fireMemberPropertiesChanged(memberId, properties, fromOnSuper);
    }

    @Override
    public void fireMembersChanged(NodeId memberId, NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
        getOwner().fireMembersChanged(memberId, typeDefId, newMembers, invalidMembers, deletedMembers);
    }

    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        if (RuntimeTagProps.TypeStructure.equals(prop)) {
            // TypeStructure is built from the nearest top-level UDT, so every member under the
            // same top-level UDT reports the same tree.
            return (T) NodeUtil.buildUdtStructureTree(NodeUtil.findClosestTopLevelUdt(this));
        } else if (RuntimeTagProps.TopLevelPath.equals(prop)) {
            return (T) NodeUtil.findClosestTopLevelUdt(this).getPath();
        } else if (RuntimeTagProps.UdtRootPath.equals(prop)) {
            // UdtRootPath is computed from this node by AbstractComplexTagNode, the same helper
            // the other UDT node classes use.
            return (T) AbstractComplexTagNode.getDefinitionPath(this);
        } else {
            return super.getPropertyValue(prop);
        }
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        super.configureBrowseInfo(builder);
        // Atomic members report their data type and UDT instance members their type id. Both use
        // getOrDefault, so an unset value yields the property default. Other core types add
        // nothing beyond the base browse info.
        if( getCoreType() == TagObjectType.AtomicTag ){
            builder.dataType(getPropertyModel().getOrDefault(WellKnownTagProps.DataType));
        }else if( getCoreType() == TagObjectType.UdtInstance ){
            builder.subTypeId(getPropertyModel().getOrDefault(WellKnownTagProps.TypeId));
        }
    }
}
