package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Collection;
import java.util.Optional;

/**
 * Represents a property of a resource {@code C} that references
 * a resource of a specific type.
 */
public interface ReferenceProperty<C> {

    /**
     * The type of the resource whose config holds this property.
     */
    ResourceType getSourceType();

    /**
     * Only targets of this type are considered by findReference.
     */
    ResourceType getTargetType();

    /**
     * Get a list of current reference values.
     * This list is a snapshot in time and may not reflect the current state of the resource.
     */
    Collection<ReferencePropertyValue> getReferenceValues(C config);

    /**
     * Given a config and some target resource that the configuration may or may not reference via this property,
     * check to see if the property contains a matching reference. When found, return a function that can be used
     * to update the config.
     */
    Optional<ReferenceUpdater<C>> findReference(C config, ResourcePath target);

}
