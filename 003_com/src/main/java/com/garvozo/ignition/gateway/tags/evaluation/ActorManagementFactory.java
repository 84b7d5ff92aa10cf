package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Collection;
import java.util.List;

/***
 * The management layer can be used for maintaining a collection of TagActors
 * (or NestedTagConfigTypes) which can be used to create actors.
 *
 */
public interface ActorManagementFactory {
    /**
     * Determine whether an object is a valid TagActor in this registry
     *
     * @return a boolean representing whether an object is a valid TagActor in this registry
     */
    boolean isValidType(TagActor actor);

    /**
     * Get a list of actor classifications
     *
     * @return a list of {@link ActorClassification}
     */
    List<ActorClassification> getClassifications();

    /**
     * Get a list of actor classifications that are impacted by changes in properties
     *
     * @param properties a set of {@link Property} whose change in value impact the classifications
     * @return a list of {@link ActorClassification}
     */
    List<ActorClassification> getAffectedClassifications(VersionedPropertySet properties);

    /**
     * Create actors using a classification, a node context, and a configuration
     *
     * @param classification the actor classification
     * @param context the node context
     * @param config the configuration set
     * @return a new Tag Actor
     * @throws ConfigurationException when a configuration exception occurs in the properties
     */
    TagActor createActor(ActorClassification classification, NodeContext context, PropertySet config) throws ConfigurationException;

    /**
     * Get all the known values for a particular property
     *
     * @param keyProperty the given property
     * @return a collection of possible values for the given property
     */
    <T> Collection<T> getKeyValues(Property<T> keyProperty);

    /**
     * Add the browse traits of this managed factory to browse node description
     *
     * @param browseDescription a node description builder
     * @param config the dynamic properties of the node
     */
    default void configureBrowseTraits(NodeDescription.NodeDescriptionBuilder browseDescription, PropertySet config) {
    }

    /**
     * Get the qualified value of the dynamic properties
     *
     * @param classification the classifications to get the configuration from
     * @param config the dynamic properties of the node
     * @return a qualified value of the dynamic properties of the node
     */
    default QualifiedValue getBrowseValue(ActorClassification classification, PropertySet config) {
        // The default reports a null value rather than an error, so factories with no browse value
        // still produce a usable result.
        return BasicQualifiedValue.fromObject(null);
    }
}
