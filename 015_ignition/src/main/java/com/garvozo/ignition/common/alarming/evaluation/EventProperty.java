/*
 * Pairs an alarm-event property with an EventPropertyType and forwards name, value type, default
 * value, toString, hashCode and equals to the wrapped property. Instances are made only through
 * the static factories. Those factories look each property and type pair up in a shared cache, so
 * repeated calls reuse the wrapper already stored.
 */
package com.garvozo.ignition.common.alarming.evaluation;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.util.Multikey;

import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper for a {@link Property} that provides a {@link EventPropertyType}
 */
public class EventProperty implements Property {

    private static final long serialVersionUID = -8478880775500628391L;

    /**
     * Shared by all threads; every read and write goes through create while it holds this map's
     * lock.
     */
    private static final Map<Multikey, EventProperty> CACHE = new HashMap<>();

    protected Property<?> internal;
    protected EventPropertyType type;

    public static EventProperty create(Property<?> prop, EventPropertyType type) {
        synchronized (CACHE) {
            Multikey k = new Multikey(prop, type);
            // computeIfAbsent builds a wrapper only when no entry exists under an equal key, so
            // later calls get the stored instance back.
            return CACHE.computeIfAbsent(k, p -> new EventProperty(prop, type));
        }
    }

    private EventProperty(Property<?> prop, EventPropertyType type) {
        this.internal = prop;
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

    public Property<?> getInternalProperty() {
        return internal;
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
        return internal.equals(obj);
    }

    /**
     * The flag picks between the two static types; createDynamic below makes the same choice
     * between the two dynamic types.
     */
    public static EventProperty createStatic(Property<?> prop, boolean isConfig) {
        return create(prop, isConfig ? EventPropertyType.Static_Config : EventPropertyType.Static_AssociatedData);
    }

    public static EventProperty createDynamic(Property<?> prop, boolean isConfig) {
        return create(prop, isConfig ? EventPropertyType.Dynamic_Config : EventPropertyType.Dynamic_AssociatedData);
    }

}
