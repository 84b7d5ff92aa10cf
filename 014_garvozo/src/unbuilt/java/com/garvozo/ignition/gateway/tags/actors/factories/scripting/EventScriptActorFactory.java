/*
 * Decides which tags get an EventScriptActor and creates an unconfigured one for each of them; the
 * actor compiles its scripts later, in initialize.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.scripting;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Set;

/**
 * Creates an EventScriptActor for tags that have event scripts configured.
 */
public class EventScriptActorFactory implements TagActorFactory {
    /**
     * Event scripts and parameters, the two properties that the actor's attemptConfiguration
     * checks.
     */
    private final static Set<Property<?>> KEY_PROPS;

    static {
        KEY_PROPS = Sets.newHashSet(WellKnownTagProps.EventScripts, WellKnownTagProps.Parameters);
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.SCRIPTING;
    }

    @Override
    public void startup(GatewayContext gwContext) {
    }

    @Override
    public void shutdown() {
    }

    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    /**
     * Applicable only when an EventScripts value is set and holds at least one script; a null
     * value or a count of 0 gives false.
     */
    public boolean isApplicable(PropertySet config) {
        TagEventScripts scripts = config.get(WellKnownTagProps.EventScripts);

        return scripts != null && scripts.getCount() > 0;
    }

    /**
     * Marks the node with the Scripting attribute, as EventScriptActor.addBrowseTraits does.
     */
    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config) {
        // Allows display in tag browser
        desc.attributes(CommonTagAttributes.Scripting);
    }

    /**
     * Both context and config go unused here. The actor reads the EventScripts property from the
     * configuration passed to its initialize.
     */
    public TagActor create(NodeContext context, PropertySet config) throws ConfigurationException {
        return new EventScriptActor();
    }
}
