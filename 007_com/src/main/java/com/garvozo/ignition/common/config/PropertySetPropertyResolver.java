/*
 * Indexes a property set's properties by lowercased name so lookups ignore case; a null set leaves
 * the index empty, and a null id resolves to null.
 */
package com.garvozo.ignition.common.config;

import java.util.HashMap;
import java.util.Map;

public class PropertySetPropertyResolver implements PropertyResolver {

    Map<String, Property<?>> props = new HashMap<>();

    public PropertySetPropertyResolver(PropertySet set) {
        if (set != null) {
            for (Property<?> p : set.getProperties()) {
                // Names that are equal ignoring case collide, and the last one iterated wins.
                props.put(p.getName().toLowerCase(), p);
            }
        }
    }

    @Override
    public Property<?> resolve(String id) {
        return id == null ? null : props.get(id.toLowerCase());
    }
}
