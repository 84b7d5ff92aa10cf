package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.Entity;

import java.util.Optional;

/**
 * May be used to provide a method of creating new instances of the Entity that a resource represents, if one is
 * provided.
 */
public interface ResourceEntityDelegate {
    /**
     * The shared default for resource types that represent no Entity; it always returns empty.
     */
    ResourceEntityDelegate NONE = (context, meta) -> Optional.empty();

    /**
     * Factory method for returning the Entity a resource represents. Gets provided its resource metadata.
     *
     * @param context      the current gateway context.
     * @param resourceMeta an object containing info about the resource's type.
     * @return the entity represented by the resource, if this resource type represents an Entity
     */
    Optional<Entity> getEntity(GatewayContext context, ResourceTypeMeta<?> resourceMeta);
}
