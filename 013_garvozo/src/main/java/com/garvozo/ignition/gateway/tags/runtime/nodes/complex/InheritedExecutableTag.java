/*
 * Runtime tag node for an atomic member of a UDT instance that inherits its configuration;
 * UdtInstanceNode creates it for inherited atomic members. It reports itself as inherited,
 * computes UDT-related runtime properties by walking up to the closest top-level UDT, and exposes
 * its parameter set for expression binding. While active, it registers an override modifier with
 * the property manager so that browsing flags each locally overridden property. Its own browse
 * entry is flagged when any local override exists.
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
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.AbstractNodePropertyManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ExecutableTag;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.Optional;

public class InheritedExecutableTag extends ExecutableTag {

    private final PropertyOverrideModifier overrideModifier = new PropertyOverrideModifier();

    public InheritedExecutableTag(NodeId id, GatewayProviderContext context) {
        super(id, context);
    }

    @Override
    protected void activate()
    {
        super.activate();
        // The modifier is registered after the base activation and removed again in deactivate, so
        // per-property override marking applies only while the tag is active.
        propertyManager.addDescriptionModifier(overrideModifier);
    }

    @Override
    protected void deactivate(ShutdownReason reason)
    {
        super.deactivate(reason);
        // The same instance added in activate is passed here, so removal matches by identity.
        propertyManager.removeDescriptionModifier(overrideModifier);
    }

    @Override
    public Optional<PropertyValueSource> getExpressionBindablePropertyModel() {
        // The cast relies on instantiatePropertyModel creating an ExecutableTagPropertyModel; a
        // null parameter set becomes an empty Optional.
        ExecutableTagPropertyModel model = (ExecutableTagPropertyModel)getPropertyModel();
        return Optional.ofNullable(model.getParameters());
    }

    @Override
    protected TagPropertyModel instantiatePropertyModel() {
        return new ExecutableTagPropertyModel(this);
    }

    @Override
    public boolean isInheritedNode()
    {
        return true;
    }

    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        // These four runtime properties are computed here rather than read from the model. The
        // casts are unchecked, so a caller must ask with the matching property type. Any other
        // property falls through to the base class.
        if( RuntimeTagProps.TypeStructure.equals(prop)) {
            return (T) NodeUtil.buildUdtStructureTree(NodeUtil.findClosestTopLevelUdt(this));
        } else if(RuntimeTagProps.TopLevelPath.equals(prop)) {
            return (T) NodeUtil.findClosestTopLevelUdt(this).getPath();
        } else if(RuntimeTagProps.UdtRootPath.equals(prop)) {
            return (T) AbstractComplexTagNode.getDefinitionPath(this);
        } else if( WellKnownTagProps.Parameters.equals(prop) ) {
            // Unlike the Optional accessor, this returns null when there are no parameters.
            return (T) getExpressionBindablePropertyModel().orElse(null);
        } else {
            return super.getPropertyValue(prop);
        }
    }

    @Override
    protected void configureBrowseInfo(final NodeDescription.NodeDescriptionBuilder builder)
    {
        super.configureBrowseInfo(builder);

        BoundPropertySet localMap = this.getPropertyModel().getLocal();
        // One or more locally set properties mark the whole node as overridden in browse results;
        // a null or empty local set adds no attribute.
        if( localMap != null && localMap.getCount() > 0 ) {
            builder.attributes(new NodeAttribute[]{CommonTagAttributes.Override});
        }
    }

    /**
     * Marks properties that have a local override with the override attribute.
     */
    private class PropertyOverrideModifier implements AbstractNodePropertyManager.DescriptionModifier {
        @Override
        public void configureDescription(Property<?> p, NodeDescription.NodeDescriptionBuilder builder) {

            // This is checked for each property as its description is built, so a property is
            // marked only while it is in the local set.
            BoundPropertySet localMap = getPropertyModel().getLocal();
            if( localMap != null && localMap.contains(p)) {
                builder.attributes(new NodeAttribute[]{CommonTagAttributes.Override});
            }
        }
    }

}
