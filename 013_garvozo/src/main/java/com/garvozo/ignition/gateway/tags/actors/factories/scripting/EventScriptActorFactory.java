/*
 * Decides whether a tag gets an event-script actor and builds one. A tag qualifies only when its
 * configuration holds at least one event script. create wires a new EventScriptActor with the
 * script manager and license manager taken from the node's provider context. The factory keeps no
 * per-tag state, so startup and shutdown have nothing to do, and it reports a scripting
 * classification and a scripting browse attribute for such tags.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.scripting;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.model.TagProviderLicenseManager;
import com.garvozo.ignition.gateway.tags.scripting.TagScriptManager;

import java.util.Set;

public class EventScriptActorFactory implements TagActorFactory {
    /**
     * A mutable HashSet shared by every caller; getMonitoredProperties returns this same instance
     * each time rather than a copy.
     */
    private static final Set<Property<?>> KEY_PROPS = Sets.newHashSet(WellKnownTagProps.EventScripts,
        WellKnownTagProps.Parameters
    );


    @Override
    public ActorClassification getActorClassification() { return ActorClassification.SCRIPTING; }

    @Override
    public void startup(GatewayContext gwContext) {
        // Ignore, no gateway context/dependencies required.
    }

    @Override
    public void shutdown() {
        // Ignore.
    }

    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    public boolean isApplicable(PropertySet config) {
        TagEventScripts scripts = config.get(WellKnownTagProps.EventScripts);
        // A missing scripts property and a scripts object with a count of zero both count as not
        // applicable.
        return scripts != null && scripts.getCount() > 0;
    }

    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config) {
        desc.attributes(CommonTagAttributes.Scripting);
    }

    public TagActor create(NodeContext context, PropertySet config) throws ConfigurationException {
        // The cast assumes the node's provider context is a gateway one; any other implementation
        // fails here with a ClassCastException.
        GatewayProviderContext providerContext = (GatewayProviderContext)context.getProviderContext();

        TagScriptManager scriptManager = providerContext.getScriptManager();
        TagProviderLicenseManager licenseManager = providerContext.getLicenseManager();
        return new EventScriptActor(licenseManager, scriptManager);
    }
}
