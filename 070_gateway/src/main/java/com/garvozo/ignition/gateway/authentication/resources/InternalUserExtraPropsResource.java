/*
 * Holds one key/value extra property of an internal user; the key must be non-null, the value may
 * be null.
 */
package com.garvozo.ignition.gateway.authentication.resources;

/**
 * Parent: InternalUserResource
 */
public record InternalUserExtraPropsResource(String propertyKey, String propertyValue) {

    public InternalUserExtraPropsResource {
        if (propertyKey == null) throw new IllegalArgumentException("Property key is mandatory.");
    }
}
