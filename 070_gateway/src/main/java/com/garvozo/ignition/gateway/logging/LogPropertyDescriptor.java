package com.garvozo.ignition.gateway.logging;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Describes a log property that can be configured per-instance in the Log Levels settings page.
 *
 * <p>Extension points can register these via {@link LogPropertyRegistry} to make their log properties
 * discoverable in the Log Levels UI.</p>
 */
public interface LogPropertyDescriptor {

    /**
     * The property key name.
     * @return The property key.
     */
    @NonNull String key();

    /**
     * A human-readable description of what this property controls.
     * @return The description.
     */
    @NonNull String description();

    /**
     * The possible values for this property.
     * An empty list means free-form text input will be used.
     *
     * @return The list of allowed values.
     */
    default @NonNull List<String> values() {
        // A fresh mutable list on every call; empty means the UI offers free-form text instead of
        // a fixed choice.
        return new ArrayList<>();
    }

}
