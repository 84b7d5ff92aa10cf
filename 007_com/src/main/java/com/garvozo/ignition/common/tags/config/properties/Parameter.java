/*
 * Keeps one shared parameter property per name in a static cache, with every instance typed to
 * ParameterValue. get by Property looks up by that property's name.
 */
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.HashMap;
import java.util.Map;

/**
 * Special Property for parameters - they are all {@link ParameterValue}
 */
public class Parameter extends BasicProperty<ParameterValue> {

    private static final Map<String, Parameter> CACHE = new HashMap<>();

    public static Parameter get(Property<?> prop) {
        return get(prop.getName());
    }

    /**
     * Synchronized because the cache is a plain HashMap. computeIfAbsent uses the String
     * constructor on the first request, so later calls with the same name return that instance.
     */
    public static synchronized Parameter get(String name) {
        return CACHE.computeIfAbsent(name, Parameter::new);
    }

    private Parameter(Property<?> property) {
        super(property.getName(), ParameterValue.class);
    }

    public Parameter(String name) {
        super(name, ParameterValue.class);
    }

    @Override
    public String toString() {
        return String.format("Parameter[%s]", getName());
    }
}
