/*
 * Interns parameters as Object-typed properties, handing out one shared instance per lowercased
 * name from a static map and creating it on first request.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Parameter extends BasicProperty<Object> {

    private static final Map<String, Parameter> CACHE = new HashMap<>();

    /**
     * Uses only the property's name, so any property with the same name, in any case, maps to the
     * same cached Parameter.
     */
    public static Parameter get(Property<?> prop) {
        return get(prop.getName());
    }

    public synchronized static Parameter get(String name) {
        // Lowercasing first makes "Speed" and "SPEED" share one cache entry.
        name = StringUtils.lowerCase(name);

        Parameter parameter = CACHE.get(name);

        if( parameter == null ) {
            parameter = new Parameter(name);
            CACHE.put(name, parameter);
        }

        return parameter;
    }

    private Parameter(Property<?> property) {
        super(property.getName(), Object.class);
    }

    /**
     * Skips the cache and keeps the name's case, so the result is distinct from what get returns.
     */
    public Parameter(String name) {
        super(name, Object.class);
    }

    @Override
    public String toString() {
        return String.format("Parameter[%s]", getName());
    }
}
