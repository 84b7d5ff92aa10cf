/*
 * Wraps a property and tags it with an event property kind. Name, type, default value, text,
 * hashing and equality all pass through to the wrapped property. The factory methods pick the
 * static or dynamic kind, with the flag choosing config over associated data.
 */
package com.garvozo.ignition.common.alarming.evaluation;

import com.garvozo.ignition.common.config.Property;

/**
 * Wraps a property and records which kind of event property it is.
 */
public class EventProperty implements Property {
    protected Property<?> internal;
    protected EventPropertyType type;

    public EventProperty(Property<?> prop, EventPropertyType type) {
        internal = prop;
        this.type = type;
    }

    @Override
    public String getName() {
        return internal.getName();
    }

    @Override
    public Class getType() {
        return internal.getType();
    }

    @Override
    public Object getDefaultValue() {
        return internal.getDefaultValue();
    }

    public EventPropertyType getPropertyType() {
        return type;
    }

    @Override
    public String toString() {
        return internal.toString();
    }

    @Override
    public int hashCode() {
        return internal.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes to the wrapped property with the other object as given, so the kind tag
        // plays no part.
        return internal.equals(obj);
    }

    public static EventProperty createStatic(Property<?> prop, boolean isConfig) {
        return new EventProperty(prop, isConfig ? EventPropertyType.Static_Config : EventPropertyType.Static_AssociatedData);
    }

    public static EventProperty createDynamic(Property<?> prop, boolean isConfig) {
        return new EventProperty(prop, isConfig ? EventPropertyType.Dynamic_Config : EventPropertyType.Dynamic_AssociatedData);
    }
}
