/*
 * Defines four evaluation-time properties as shared constants and indexes them in a static map
 * keyed by lowercased name, so lookups through contains and get ignore case. The static block
 * fills the map once, after the constants it reads are initialised.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.Quality;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A collection of simple evaluation-time properties (state, value, quality, timestamp), looked up
 * case-insensitively by name.
 */
public class EvaluationTimeProperties {

    public static final Property<AlarmStateTransition> State = new BasicProperty<>("State", AlarmStateTransition.class);
    public static final Property<Object> Value = new BasicProperty<>("Value", Object.class);
    public static final Property<Quality> Quality = new BasicProperty<>("Quality", Quality.class);
    public static final Property<Date> Timestamp = new BasicProperty<>("Timestamp", Date.class);

    private final static Map<String, Property<?>> values;

    static {
        values = new HashMap<>();

        values.put(State.getName().toLowerCase(), State);
        values.put(Value.getName().toLowerCase(), Value);
        values.put(Quality.getName().toLowerCase(), Quality);
        values.put(Timestamp.getName().toLowerCase(), Timestamp);
    }

    /**
     * Instance method returning the one static map all instances share, not a copy.
     */
    public Map<String, Property<?>> getValues() {
        return values;
    }

    public static boolean contains(Property<?> prop) {
        return contains(prop.getName());
    }

    public static boolean contains(String id) {
        if (id == null) {
            return false;
        }

        // Example: "TIMESTAMP" and "timestamp" both become the key "timestamp" and match
        // Timestamp; a null id returns false instead of throwing.
        return values.containsKey(id.toLowerCase());
    }

    public static Property<?> get(String id) {
        return (id == null ? null : values.get(id.toLowerCase()));
    }

    public static Collection<Property<?>> getProperties() {
        // A live view of the map's values; its iteration order follows HashMap, not declaration
        // order.
        return values.values();
    }
}
