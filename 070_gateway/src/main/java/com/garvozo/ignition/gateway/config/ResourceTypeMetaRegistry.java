package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.List;
import java.util.Optional;

/**
 * Registry of known {@link ResourceTypeMeta} instances.
 */
public interface ResourceTypeMetaRegistry {
    /**
     * Registers the provided {@link ResourceTypeMeta}.
     *
     * @param meta the {@link ResourceTypeMeta} to register
     * @return the current instance
     */
    ResourceTypeMetaRegistry register(ResourceTypeMeta<?> meta);

    /**
     * Find the meta for the given type.
     *
     * @param type the type to find
     * @return an {@link Optional} containing the meta, if found
     */
    Optional<ResourceTypeMeta<?>> find(ResourceType type);

    /**
     * Return all the known resource types.
     *
     * @return the known resource types.
     */
    List<ResourceTypeMeta<?>> getAllTypes();
}
