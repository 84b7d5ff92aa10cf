/*
 * Immutable event describing one change to the set of resource collections: the kind of change,
 * the collection's name, and an optional context object. The static factories build the common
 * cases, and only the two-argument updated factory attaches a context object.
 */
package com.garvozo.ignition.common.resourcecollection;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Represents a change in the set of resource collections: one being added, deleted or updated.
 */
public class ResourceCollectionChangeEvent {

    public enum ChangeType {
        ADDED,
        DELETED,
        UPDATED
    }

    private final ChangeType changeType;
    private final String name;
    /**
     * May be null; getContextObject wraps it in an Optional so callers never receive null.
     */
    private final @Nullable Object contextObject;

    public ResourceCollectionChangeEvent(ChangeType changeType, String name) {
        this(changeType, name, null);
    }

    public ResourceCollectionChangeEvent(ChangeType changeType, String name, @Nullable Object contextObject) {
        this.changeType = changeType;
        this.name = name;
        this.contextObject = contextObject;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getName() {
        return name;
    }

    public Optional<Object> getContextObject() {
        return Optional.ofNullable(contextObject);
    }

    /**
     * The added, deleted and one-argument updated factories all go through the two-argument
     * constructor, which leaves the context object null.
     */
    public static ResourceCollectionChangeEvent added(String name) {
        return new ResourceCollectionChangeEvent(ChangeType.ADDED, name);
    }

    public static ResourceCollectionChangeEvent deleted(String name) {
        return new ResourceCollectionChangeEvent(ChangeType.DELETED, name);
    }

    public static ResourceCollectionChangeEvent updated(String name) {
        return new ResourceCollectionChangeEvent(ChangeType.UPDATED, name);
    }

    public static ResourceCollectionChangeEvent updated(String name, @Nullable Object contextObject) {
        return new ResourceCollectionChangeEvent(ChangeType.UPDATED, name, contextObject);
    }

}
