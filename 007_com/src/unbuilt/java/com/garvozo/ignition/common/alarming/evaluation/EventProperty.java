package com.garvozo.ignition.common.alarming.evaluation;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.util.Multikey;

import java.util.HashMap;
import java.util.Map;

/**
 * A Property to represent an alarm's event associated data.
 */
public class EventProperty implements Property {
    private static final long serialVersionUID = -8478880775500628391L;

    private static final Map<Multikey, EventProperty> CACHE = new HashMap<>();

    protected Property<?> internal;

    protected EventPropertyType type;


    /**
     * Returns one shared instance per (prop, type) pair, so repeated calls hand back the same
     * object. The lock covers the plain HashMap, which is not thread-safe on its own. Entries are
     * never removed, so the cache grows with every distinct pair seen.
     */
    public static EventProperty create(final Property<?> prop, final EventPropertyType type) {
        // Cache.
        synchronized (CACHE) {
            Multikey k = new Multikey(prop, type);
            return CACHE.computeIfAbsent(k, p -> new EventProperty(prop, type));
        }


    }

    private EventProperty(final Property<?> prop, final EventPropertyType type) {
        internal = prop;
        this.type = type;
    }

    public String getName() {
        return internal.getName();
    }

    public Class getType() {
        return internal.getType();
    }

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

    /**
     * Hash and equality come from the wrapped property alone, ignoring the event type. Two
     * EventProperty objects over the same property but different types therefore collide as map
     * keys.
     */
    @Override
    public int hashCode() {
        return internal.hashCode();
    }

    /**
     * Compares the wrapped property to obj itself, not to obj's wrapped property. The result
     * depends on how the wrapped property's equals treats an EventProperty argument.
     */
    @Override
    public boolean equals(final Object obj) {
        return (internal.equals(obj) );
    }


    /**
     * Creates a representation of a static event associated property.
     *
     * @param prop     The actual property to represent that is included in {@link com.garvozo.ignition.common.alarming.AlarmEvent}'s
     *                 `Associated Data` or `Configuration`.
     * @param isConfig Indicates whether the property is a `Configuration` property, or is from `Associated Data`.
     */
    public static EventProperty createStatic(final Property<?> prop, final boolean isConfig) {
        // Config properties map to Static_Config; everything else maps to Static_AssociatedData.
        return create(prop, isConfig ? EventPropertyType.Static_Config : EventPropertyType.Static_AssociatedData);
    }


    /**
     * Creates a representation of a dynamic event associated property.
     *
     * @param prop     The actual property to represent that is included in {@link com.garvozo.ignition.common.alarming.AlarmEvent}'s
     *                 `Associated Data` or `Configuration`.
     * @param isConfig Indicates whether the property is a `Configuration` property, or is from `Associated Data`.
     */
    public static EventProperty createDynamic(final Property<?> prop, final boolean isConfig) {
        return create(prop, isConfig ? EventPropertyType.Dynamic_Config : EventPropertyType.Dynamic_AssociatedData);
    }
}
