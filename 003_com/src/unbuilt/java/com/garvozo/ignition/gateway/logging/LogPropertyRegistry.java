/*
 * Registry of log property descriptors keyed by key: register one, look one up (null for an
 * unknown key), list the keys or descriptors, or remove one by key.
 */
package com.garvozo.ignition.gateway.logging;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface LogPropertyRegistry {
    void register(LogPropertyDescriptor descriptor);

    @Nullable
    LogPropertyDescriptor get(String key);

    @Nonnull
    Set<String> keys();

    @Nonnull
    List<LogPropertyDescriptor> descriptors();

    void remove(String key);
}
