/*
 * Wraps another actor management factory and forwards classification listing, type checks and
 * affected-classification queries to it unchanged. Actor creation is split. Requests for the VALUE
 * classification go to a private registry that holds the single value factory given at
 * construction, and every other classification is created by the wrapped factory. Key value
 * lookups are not forwarded and always yield an empty collection.
 */
package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ActorManagementFactory;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorRegistry;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Delegates to a core factory, but creates value actors with a fixed value factory.
 */
public class FixedValueActorFactory implements ActorManagementFactory {

    /**
     * Registry fixed to ActorClassification.VALUE. It holds only the factory passed to the
     * constructor, so every value actor this class creates comes from that factory.
     */
    TagActorRegistry.ClassificationRegistry valueClassification;
    ActorManagementFactory core;

    public FixedValueActorFactory(TagActorFactory valueFactory, ActorManagementFactory core) {
        this.core = core;
        valueClassification = new TagActorRegistry.ClassificationRegistry(ActorClassification.VALUE);
        valueClassification.add(valueFactory);
    }

    @Override
    public List<ActorClassification> getClassifications() {
        return core.getClassifications();
    }

    @Override
    public boolean isValidType(TagActor actor) {
        return core.isValidType(actor);
    }

    @Override
    public List<ActorClassification> getAffectedClassifications(VersionedPropertySet properties) {
        return core.getAffectedClassifications(properties);
    }

    /**
     * Returns an empty list for every key property and never consults the core factory.
     */
    @Override
    public <T> Collection<T> getKeyValues(Property<T> keyProp) {
        return Collections.emptyList();
    }

    @Override
    public TagActor createActor(
            ActorClassification classification,
            NodeContext context,
            PropertySet config
    ) throws ConfigurationException {

        // The check compares against the registry's own classification, so routing stays tied to
        // VALUE as set in the constructor. Every other classification, including ones only the
        // core reports, is delegated.
        if (valueClassification.getClassification().equals(classification)) {
            return valueClassification.create(context, config);
        } else {
            return core.createActor(classification, context, config);
        }
    }
}
