/*
 * Represents a UDT instance node that lives under an owning UdtNode and reports itself as
 * inherited. It sends member property and membership change events up to that owner instead of
 * handling them here. Its parameters come from the parameter model of the
 * ComplexExecutableTagPropertyModel that instantiatePropertyModel creates. Validity changes also
 * update the provider type manager's composite dependency for this node.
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

import org.jspecify.annotations.NonNull;

public class ExecutableCompositeNode extends AbstractComplexTagNode {
    public ExecutableCompositeNode(NodeId id, GatewayProviderContext context) {
        super(id, context);
    }

    @Override
    public UdtNode getOwner(){
        // The cast assumes the owner is always a UdtNode; any other owner type throws
        // ClassCastException here and in both fire methods.
        return (UdtNode) super.getOwner();
    }

    @Override
    @NonNull
    public TagObjectType getCoreType() {
        return TagObjectType.UdtInstance;
    }


    @Override
    protected PropertyValueSource getParameters() {
        // This cast holds only because instantiatePropertyModel creates a
        // ComplexExecutableTagPropertyModel, so the two overrides must change together.
        return (( ComplexExecutableTagPropertyModel) getPropertyModel()).getParameterModel();
    }

    @Override
    protected void onValidityChanged(boolean validity) {
        super.onValidityChanged(validity);
        // Base handling runs first, then the type manager is told the new validity of this
        // composite.
        getProviderContext().getTypeManager().updateCompositeDependency(this, validity);
    }

    @Override
    public boolean isInheritedNode() {
        return true;
    }

    @Override
    protected TagPropertyModel instantiatePropertyModel(){
        return new ComplexExecutableTagPropertyModel(this);
    }

    @Override
    public void fireMemberPropertiesChanged(NodeId nodeId, Collection<Property<?>> changedProperties, boolean isOverride) {
        getOwner().fireMemberPropertiesChanged(nodeId, changedProperties, isOverride);
    }

    @Override
    public void fireMembersChanged(NodeId id, NodeId parentId, List<TagNode> added, List<NodeId> invalidated, List<NodeId> removed) {
        getOwner().fireMembersChanged(id, parentId, added, invalidated, removed);
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        super.configureBrowseInfo(builder);
        BoundPropertySet localMap = getPropertyModel().getLocal();
        // The Override attribute is added only when the local property set exists and holds at
        // least one property.
        if (localMap != null && localMap.getCount() > 0) {
            builder.attributes(new NodeAttribute[]{CommonTagAttributes.Override});
        }
    }
}
