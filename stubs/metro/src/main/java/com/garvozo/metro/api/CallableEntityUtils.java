// Stands in for com.garvozo.metro.api.CallableEntityUtils of the gateway network library.
package com.garvozo.metro.api;

import com.garvozo.metro.api.versioning.VersionedEntity;

/**
 * Helpers for services and intents, the entities that other gateways call.
 */
public final class CallableEntityUtils {
    private CallableEntityUtils() {
    }

    /**
     * The version that the entity's {@link VersionedEntity} annotation gives, or 0 without one.
     */
    public static int getCurrentVersion(Class<?> entity) {
        VersionedEntity versioned = entity.getAnnotation(VersionedEntity.class);
        return versioned == null ? 0 : versioned.version();
    }
}
