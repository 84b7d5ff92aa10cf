package com.garvozo.ignition.gateway.model.entity;

import com.garvozo.ignition.common.StringPath;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The root of model/view relationship. A hierarchy of entities registered in the default {@link EntityManager}
 * constitutes a representation of entity model data provided to views. The entirety of the model always contains two
 * root children:
 * <ul>
 *     <li>A {@link #getConfigurationEntity()}, representing the tree of user-provided configuration entities in
 *       the Ignition Gateway.</li>
 *     <li>A {@link #getStatusEntity()}, representing a tree of runtime entities that are derived/constructed from
 *     configuration entities. (Eg: modules, realms, services, etc.)</li>
 * </ul>
 * Otherwise the model is a fairly open-ended tree structure. See {@link #find(String)}.
 */
public interface EntityManager {

    String CONFIGURATION_ENTITY = "configuration";
    String STATUS_ENTITY = "status";

    /**
     * Registers an entity with this manager.
     */
    EntityManager register(Entity entity);

    /**
     * Like {@link #register(Entity)}, but using the {@link EntityBuilder}
     */
    EntityManager register(String name, Consumer<EntityBuilder> builder);

    /**
     * Throws NoSuchElementException when the root is missing or was registered as a plain,
     * non-mutable Entity.
     */
    default MutableEntity getConfigurationEntity() {
        return find(CONFIGURATION_ENTITY)
            .filter(MutableEntity.class::isInstance)
            .map(e -> (MutableEntity) e)
            .orElseThrow();
    }

    default MutableEntity getStatusEntity() {
        return find(STATUS_ENTITY)
            .filter(MutableEntity.class::isInstance)
            .map(e -> (MutableEntity) e)
            .orElseThrow();
    }

    /**
     * Looks up an entity by name; the two roots are found under CONFIGURATION_ENTITY and
     * STATUS_ENTITY.
     */
    Optional<Entity> find(String name);

    List<Entity> getEntities();

    /**
     * Returns entities carrying any of the given UI tags, each paired with its path, searching
     * down at most maxChildDepth levels.
     */
    List<Pair<StringPath, Entity>> getEntitiesForSection(Set<String> tags, int maxChildDepth);

}
