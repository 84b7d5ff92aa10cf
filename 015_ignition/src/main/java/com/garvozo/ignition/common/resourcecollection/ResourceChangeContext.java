package com.garvozo.ignition.common.resourcecollection;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Represents an arbitrary context object passed to resource listeners during updates.
 */
public interface ResourceChangeContext {

    Optional<Object> getContextObject();

    /**
     * A null context object gives a context whose getContextObject() is empty. The Optional is
     * rebuilt on each call.
     */
    static ResourceChangeContext forContextObject(@Nullable Object contextObject) {
        return () -> Optional.ofNullable(contextObject);
    }

}
