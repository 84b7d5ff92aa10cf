/*
 * Exception that carries the missing Property and builds its message on demand from the property's
 * toString, for example "Property 'x' not found".
 */
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.Property;

/**
 * An exception when a property is not found
 */
public class PropertyNotFoundException extends Exception {
    private Property<?> prop;

    public PropertyNotFoundException(Property<?> prop) {
        this.prop = prop;
    }

    @Override
    public String getMessage() {
        return String.format("Property '%s' not found", prop);
    }
}
