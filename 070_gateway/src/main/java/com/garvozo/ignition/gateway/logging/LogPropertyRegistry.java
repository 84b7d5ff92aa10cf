package com.garvozo.ignition.gateway.logging;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Registry for log properties associated with configurable loggers in the Log Levels
 * settings page. Extension points can register their log properties here, and the UI
 * will combine them with properties found at runtime (that is, scripting or otherwise).
 */
public interface LogPropertyRegistry {

    /**
     * Registers a log property descriptor. If a property with the same key is already
     * registered it will not be overwritten, it is expected for key's to be unique.
     *
     * @param descriptor The descriptor to register.
     */
    void register(LogPropertyDescriptor descriptor);

    /**
     * Retrieves the descriptor for the given key.
     * @param key The key.
     * @return The descriptor.
     */
    @Nullable LogPropertyDescriptor get(String key);

    /**
     * Retrieves the keys that currently have descriptors.
     *
     * @return The set of keyed descriptors.
     */
    @NonNull
    Set<String> keys();

    /**
     * Returns all registered descriptors
     *
     * @return The list of descriptors.
     */
    @NonNull List<LogPropertyDescriptor> descriptors();

    /**
     * Removes the descriptor with the provided key, if one is present. Extension points
     * should call this in their shutdown hook to cleanup their properties, if defined.
     *
     * @param key The key to remove.
     */
    void remove(String key);

}
