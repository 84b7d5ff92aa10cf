/*
 * Holds one static map of system properties keyed by each prop's key, seeded from
 * SystemProps.get() when the class loads.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.SystemProp;
import com.garvozo.ignition.common.SystemProps;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public final class SystemPropsRegistry {

    private static final Map<String, SystemProp<?>> runtimeProps = new HashMap<>();

    static {
        add(SystemProps.get());
    }

    private SystemPropsRegistry() {
    }

    public static void add(@NonNull Collection<SystemProp<?>> props) {
        // putIfAbsent keeps the first prop registered under a key, so a later duplicate key is
        // silently ignored.
        props.forEach(p -> runtimeProps.putIfAbsent(p.key, p));
    }

    public static Set<SystemProp<?>> get() {
        // Returns a fresh HashSet, so callers cannot modify the registry through it.
        return new HashSet<>(runtimeProps.values());
    }
}
