/*
 * Keeps a map from old fully qualified class names to replacement names in one shared instance
 * reached through getInstance. Callers register old/new pairs singly or in bulk, then look up an
 * old name and get an Optional that is empty when nothing is registered. The map is concurrent, so
 * several threads can register and look up at once.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Singleton registry for classes that have an alias or alternate path.
 */
public class AliasingClassRegistry {

    /**
     * The JVM initializes this nested class only when getInstance first touches it, and class
     * initialization runs once, so every caller gets the same registry.
     */
    private static class AliasingClassRegistryHolder {
        private static final AliasingClassRegistry INSTANCE = new AliasingClassRegistry();
    }

    private final Map<String, String> classRegistry = new ConcurrentHashMap<>();

    public static AliasingClassRegistry getInstance() {
        return AliasingClassRegistryHolder.INSTANCE;
    }

    public void registerClassPath(String oldClassPath, String newClassPath) {
        // ConcurrentHashMap rejects null keys and values, so a null path throws
        // NullPointerException; registering an existing old path overwrites its earlier target.
        classRegistry.put(oldClassPath, newClassPath);
    }

    /**
     * The pair's key is the old path and its value the new path, the shape of the
     * LEGACY_CLASS_PATH constants.
     */
    public void registerClassPath(Pair<String, String> classPathPair) {
        registerClassPath(classPathPair.getKey(), classPathPair.getValue());
    }

    @SafeVarargs
    public final void registerClassPaths(Pair<String, String>... classPathPairs) {
        for (Pair<String, String> classPathPair : classPathPairs) {
            registerClassPath(classPathPair);
        }
    }

    public Optional<String> getNewClassPath(String oldClassPath) {
        return Optional.ofNullable(classRegistry.get(oldClassPath));
    }

    public void clearRegistry() {
        classRegistry.clear();
    }

    public void removeClassPath(String oldClassPath) {
        classRegistry.remove(oldClassPath);
    }

    public Map<String, String> getClassRegistry() {
        // Returns an immutable copy, so later registrations or removals do not show up in it.
        return ImmutableMap.copyOf(classRegistry);
    }
}
