/*
 * Runtime atomic tag that lives inside a UDT and takes part of its configuration from it. Its
 * property model is an ExecutableTagPropertyModel, whose parameters are exposed both for
 * expression binding and as the Parameters property. UDT structure properties are resolved by
 * walking up to the enclosing UDT nodes. Local overrides show up in browsing: the description
 * modifier installed at construction flags each locally set property, and configureBrowseInfo
 * flags the node itself when any local property exists.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.AbstractNodePropertyManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ExecutableTag;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.NodeRank;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.Collections;
import java.util.Optional;

/**
 * AtomicTag provider for "Inherited" nodes.  This class supports parent UDT parameter resolution.
 * It also installs some custom attribute support.
 */
public class InheritedExecutableTag extends ExecutableTag {
    public InheritedExecutableTag(NodeId id, GatewayProviderContext context) {
        super(id, context);
        // Registered once per node, so from then on every property description built by the
        // manager passes through PropertyOverrideModifier.
        propertyManager.addDescriptionModifier(new PropertyOverrideModifier());
    }

    @Override
    public Optional<PropertyValueSource> getExpressionBindablePropertyModel() {
        // The cast holds because instantiatePropertyModel below always creates an
        // ExecutableTagPropertyModel for this class.
        ExecutableTagPropertyModel model = (ExecutableTagPropertyModel) getPropertyModel();
        // A null parameter set becomes an empty Optional, so callers get no bindable source rather
        // than null.
        return Optional.ofNullable(model.getParameters());
    }

    @Override
    protected TagPropertyModel instantiatePropertyModel() {
        return new ExecutableTagPropertyModel(this);
    }

    @Override
    public boolean isInheritedNode() {
        return true;
    }

    @Override
    public int getHierarchyRank() {
        // Ranks the node one level below its nearest UDT ancestor; for example, an ancestor whose
        // ordering ranking maps to hierarchy rank 2 gives 3. With no UDT ancestor the
        // ExecutableTag rank applies.
        TagNode n = NodeUtil.findClosestUdtNode(this);
        return (n == null) ? super.getHierarchyRank() : NodeRank.getHierarchyRank(n.getNodeOrderRanking()) + 1;
    }

    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        if (RuntimeTagProps.TypeStructure.equals(prop)) {
            return (T) NodeUtil.buildUdtStructureTree(NodeUtil.findClosestTopLevelUdt(this));
        } else if (RuntimeTagProps.TopLevelPath.equals(prop)) {
            return (T) NodeUtil.findClosestTopLevelUdt(this).getPath();
        } else if (RuntimeTagProps.UdtRootPath.equals(prop)) {
            return (T) AbstractComplexTagNode.getDefinitionPath(this);
        } else if (WellKnownTagProps.Parameters.equals(prop)) {
            // Unwraps the Optional, so a missing parameter set is returned as null instead of
            // raising PropertyNotFoundException.
            return (T) getExpressionBindablePropertyModel().orElse(null);
        } else {
            // Every other property falls through to the normal ExecutableTag lookup.
            return super.getPropertyValue(prop);
        }
    }

    /**
     * When a UDT gets moved this node needs this notification
     */
    @Override
    public void onPathChanged() {
        super.onPathChanged();
        // After the base handling, Path is reported as changed on the property model, so values
        // that depend on this tag's path are refreshed when an ancestor UDT moves.
        getPropertyModel().onPropertiesChanged(Collections.singleton(WellKnownTagProps.Path));
    }

    /**
     * Per-property counterpart of configureBrowseInfo: a property is flagged Override only when it
     * is present in the node's local property set, not when its value comes from the inherited
     * definition.
     */
    private class PropertyOverrideModifier implements AbstractNodePropertyManager.DescriptionModifier {
        @Override
        public void configureDescription(Property<?> p, NodeDescription.NodeDescriptionBuilder builder) {
            TagPropertyModel model = getPropertyModel();
            BoundPropertySet localMap = (BoundPropertySet) model.getLocal();
            // A null local set means nothing is overridden, so the description is left untouched.
            if (localMap != null && localMap.contains(p)) {
                builder.attributes(new NodeAttribute[]{CommonTagAttributes.Override});
            }
        }
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        super.configureBrowseInfo(builder);

        TagPropertyModel model = getPropertyModel();
        BoundPropertySet localMap = (BoundPropertySet) model.getLocal();
        // One or more local properties marks the whole node as overriding; a count of zero leaves
        // only the attributes set by the base class.
        if (localMap != null && localMap.getCount() > 0) {
            builder.attributes(new NodeAttribute[]{CommonTagAttributes.Override});
        }
    }
}
