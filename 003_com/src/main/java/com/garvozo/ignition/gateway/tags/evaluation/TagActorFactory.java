package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Set;

/**
 * Tag actors are responsible for either handling write requests, processing values, or doing both. They are responsible for reading and reacting to their own configuration. NOTE: if a single actor implements more than one interface, it will only receive events dictated by the most "important" classification it fits (TagActor.actorClassification() is not used at this time).
 */
public interface TagActorFactory {
    /**
     * Get the id for the factory
     *
     * @return the id
     */
    default String getId() {
        // The default id comes from the classification, so two factories in the same
        // classification share an id unless one overrides it.
        return getActorClassification().getId();
    }

    ActorClassification getActorClassification();

    /**
     * Perform the actions required to start this factory
     *
     * @param context the gateway context
     */
    void startup(GatewayContext context);

    /**
     * Shutdown the tag actor factory
     */
    void shutdown();

    /**
     * When a property is added, configured a model that can be used to load and apply model changes
     *
     * @param model a model used to load and apply model changes
     */
    default void configureTagModel(MutableConfigurationPropertyModel model) {
    }

    /**
     * When a property is added, configure a group model that can be used to load and apply model changes
     *
     * @param model a model used to load and apply model changes
     */
    default void configureTagGroupModel(MutableConfigurationPropertyModel model) {
    }

    /**
     * Get key properties that are being monitored
     *
     * @return a set of key value {@link Property}
     */
    Set<Property<?>> getMonitoredProperties();

    /**
     * From a given list of key value Property, extract position and control properties
     *
     * @param keyProperties a set of key value tag Property
     * @param keyProperty   a key value tag Property
     * @param <T>           type of the property instance
     */
    default <T> void getKeyPropertyValues(Set<T> keyProperties, Property<T> keyProperty) {
    }

    /**
     * Determine whether a set of properties is valid
     *
     * @param config a set of properties
     * @return a boolean representing whether the given set of properties are valid
     */
    boolean isApplicable(PropertySet config);

    /**
     * Create tag actor instances using node context and properties
     *
     * @param context the node context of the actor
     * @param config  the configuration properties
     * @return the newly created actor
     * @throws ConfigurationException when a configuration exception occurs in the properties
     */
    TagActor create(NodeContext context, PropertySet config) throws ConfigurationException;

    /**
     * Add the browse traits of this tag actor factory to browse node description
     *
     * @param desc   a node description builder
     * @param config the dynamic properties of the node
     */
    default void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config) {
    }

    /**
     * Get the dynamic properties of a node
     *
     * @param config the dynamic properties
     * @return a properly qualified value of the node configuration, defaults to absent.
     */
    default QualifiedValue getBrowseValue(PropertySet config) {
        // Defaults to a null value; TagActorRegistry returns Error_Configuration instead only when
        // no factory applies.
        return BasicQualifiedValue.fromObject(null);
    }

}
