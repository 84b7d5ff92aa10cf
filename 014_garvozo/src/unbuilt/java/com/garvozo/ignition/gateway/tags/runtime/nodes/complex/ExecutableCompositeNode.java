/*
 * Tag node for a UdtInstance-typed member whose properties live in a
 * ComplexExecutableTagPropertyModel. Member-change events from below are passed on to the owning
 * UdtNode instead of being handled here. Browse info gets the Override attribute when the node's
 * local property set has entries.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ExecutableCompositeNode extends AbstractComplexTagNode {

    public ExecutableCompositeNode(NodeId id, GatewayProviderContext context) {
        super(id, context);
    }

    @Override
    public UdtNode getOwner() {
        // Casts the base owner, so a non-UdtNode owner makes this throw ClassCastException; both
        // fire methods below depend on it.
        return (UdtNode) super.getOwner();
    }

    @Override
    @NotNull
    public TagObjectType getCoreType() {
        // Reported as UdtInstance whatever the node's configuration holds.
        return TagObjectType.UdtInstance;
    }

    @Override
    protected PropertyValueSource getParameters() {
        // Relies on instantiatePropertyModel below, so the cast holds only while that method
        // builds a ComplexExecutableTagPropertyModel.
        return ((ComplexExecutableTagPropertyModel) getPropertyModel()).getParameterModel();
    }

    @Override
    public boolean isInheritedNode() {
        return true;
    }

    @Override
    protected TagPropertyModel instantiatePropertyModel() {
        // Any change here must keep returning that model type, or getParameters fails its cast.
        return new ComplexExecutableTagPropertyModel(this);
    }

    @Override
    public void fireMemberPropertiesChanged(NodeId memberId,
                                            Collection<Property<?>> properties,
                                            boolean fromOnSuper) {
        // The arguments, fromOnSuper included, go unchanged to the owner, so its listeners see
        // this node's member changes as their own.
        getOwner().fireMemberPropertiesChanged(memberId, properties, fromOnSuper);
    }

    @Override
    public void fireMembersChanged(NodeId memberId,
                                   NodeId typeDefId,
                                   List<TagNode> newMembers,
                                   List<NodeId> invalidMembers,
                                   List<NodeId> deletedMembers) {
        getOwner().fireMembersChanged(memberId, typeDefId, newMembers, invalidMembers, deletedMembers);
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        // Mark the node as overridden when it holds any locally set property values.
        super.configureBrowseInfo(builder);

        // Casts the local property store to BoundPropertySet; a null local store is accepted
        // below.
        BoundPropertySet localMap = (BoundPropertySet) this.getPropertyModel()
            .getLocal();

        if (localMap != null && localMap.getCount() > 0) {
            // Set only when at least one local value exists; an empty or null store leaves the
            // attributes from the base class.
            builder.attributes(new NodeAttribute[]{CommonTagAttributes.Override});
        }

    }
}
