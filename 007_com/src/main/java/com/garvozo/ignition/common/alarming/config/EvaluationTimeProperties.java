/*
 * Holds four fixed properties (State, Value, Quality and Timestamp) in one static map keyed by
 * lowercased name, so any lookup by name ignores case.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Properties available at alarm evaluation time, looked up case-insensitively by name.
 */
public class EvaluationTimeProperties {
    public static final Property<AlarmStateTransition> State = new BasicProperty<>("State", AlarmStateTransition.class);
    public static final Property<Object> Value = new BasicProperty<>("Value", Object.class);
    public static final Property<QualityCode> Quality = new BasicProperty<>("Quality", QualityCode.class);
    public static final Property<Date> Timestamp = new BasicProperty<>("Timestamp", Date.class);

    /**
     * Each key is the property name in lowercase, for example "timestamp" for Timestamp.
     */
    private static final Map<String, Property<?>> VALUES = new HashMap<>(); static {
        VALUES.put(State.getName().toLowerCase(), State);
        VALUES.put(Value.getName().toLowerCase(), Value);
        VALUES.put(Quality.getName().toLowerCase(), Quality);
        VALUES.put(Timestamp.getName().toLowerCase(), Timestamp);
    }

    /**
     * Returns the shared static map itself, so any change made through it alters every later
     * static lookup.
     */
    public Map<String, Property<?>> getValues() {
        return VALUES;
    }

    public static boolean contains(Property<?> prop) {
        return contains(prop.getName());
    }

    /**
     * A null id returns false. Lowercasing the id lets "STATE", "State" and "state" all match.
     */
    public static boolean contains(String id) {
        if (id == null) return false;
        return VALUES.containsKey(id.toLowerCase());
    }

    /**
     * A null id or an unknown name both return null.
     */
    public static Property<?> get(String id) {
        return id == null ? null : VALUES.get(id.toLowerCase());
    }

    public static Collection<Property<?>> getProperties() {
        return VALUES.values();
    }
}
