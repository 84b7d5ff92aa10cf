/*
 * Folder-based node for a member inside a UDT. Its core type is fixed at construction, while its
 * inherited flag can change later. It passes expression bindings and change events up to its
 * owning UdtNode instead of handling them itself. On the first startup that makes it valid, it
 * reports itself to the owner as a new member. Lookups of the UDT structure, top-level path and
 * definition path are computed from its place in the tree, and browse info adds a data type or a
 * subtype id depending on the core type.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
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
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public class MemberTagDefinition extends FolderNode implements UdtNode {

    private final TagObjectType tagObjectType;
    private boolean inherited;

    public MemberTagDefinition(NodeId id, final boolean inherited, TagObjectType tagObjectType, GatewayProviderContext context) {
        super(id, context);
        this.tagObjectType = tagObjectType;
        this.inherited = inherited;
    }

    @Override
    public Optional<PropertyValueSource> getExpressionBindablePropertyModel() {
        // Delegate to the owning tag
        return getOwner().getExpressionBindablePropertyModel();
    }

    @Override
    public boolean allowsNewChildren() {
        return false;
    }

    /**
     * Set the "inherited" value of this node.
     */
    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    @Override
    public @NonNull TagObjectType getCoreType() {
        return tagObjectType;
    }

    @Override
    public UdtNode getOwner() {
        // Requires the owner to be a UdtNode or null; any other owner type fails this cast.
        return (UdtNode)super.getOwner();
    }

    @Override
    public boolean isInheritedNode() {
        return this.inherited;
    }

    @Override
    public String toString() {
        return String.format( "MemberTag[id=%s, name=%s]", getId(), getName());
    }

    @Override
    public void fireMemberPropertiesChanged(NodeId memberId, Collection<Property<?>> properties, boolean fromOnSuper) {
        // Pass up through the chain of owners
        if( getOwner() != null ) {
            getOwner().fireMemberPropertiesChanged(memberId, properties, fromOnSuper);
        }
    }

    @Override
    public void fireMembersChanged(NodeId memberId, NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
        // As with property changes, a detached member has no owner and the event is dropped.
        if( getOwner() != null ) {
            getOwner().fireMembersChanged(memberId, typeDefId, newMembers, invalidMembers, deletedMembers);
        }
    }

    /**
     * Notify the owning @UdtNode whenever a member is promoted to "valid"
     */
    @Override
    protected void startupInternal() {

        // Validity is sampled before the base startup so that only a false-to-true change is
        // reported; a member that stays invalid, or was already valid, fires nothing.
        boolean wasValid = isValid();

        super.startupInternal();

        if(!wasValid && isValid()) {
            // Report this member as a newly added member
            fireMembersChanged(null, null,
                    Collections.singletonList(this),
                    Collections.emptyList(), Collections.emptyList());
        }
    }

    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        // The three UDT runtime properties are derived from the tree on each call, not from the
        // property model; Parameters is not intercepted here, unlike in InheritedExecutableTag.
        if( RuntimeTagProps.TypeStructure.equals(prop)) {
            return (T) NodeUtil.buildUdtStructureTree(NodeUtil.findClosestTopLevelUdt(this));
        } else if(RuntimeTagProps.TopLevelPath.equals(prop)) {
            return (T) NodeUtil.findClosestTopLevelUdt(this).getPath();
        } else if(RuntimeTagProps.UdtRootPath.equals(prop)) {
            return (T) AbstractComplexTagNode.getDefinitionPath(this);
        } else {
            return super.getPropertyValue(prop);
        }
    }

    @Override
    protected void configureBrowseInfo(
            final NodeDescription.NodeDescriptionBuilder builder)
    {
        super.configureBrowseInfo(builder);
        // Atomic members report their configured data type and UDT-instance members their type id;
        // other core types, such as folders, add neither.
        if( getCoreType() == TagObjectType.AtomicTag ) {
            builder.dataType(getPropertyModel().getOrDefault(WellKnownTagProps.DataType));
        } else if( getCoreType() == TagObjectType.UdtInstance ) {
            builder.subTypeId(getPropertyModel().getOrDefault(WellKnownTagProps.TypeId));
        }
    }

    @Override
    protected void calculateChangedProperties(Set<Property<?>> results, BoundPropertySet local, BoundPropertySet config) {
        super.calculateChangedProperties(results,local,config);
        // Parameter differences between the local and config sets are added to the same results
        // set after the base class has filled it.
        PropertyUtils.calculateParameterChanges(results, local, config);
    }

}
