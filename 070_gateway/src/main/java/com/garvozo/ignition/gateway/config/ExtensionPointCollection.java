/*
 * Lookup of extension points by type id, plus the full list of them.
 */
package com.garvozo.ignition.gateway.config;

import java.util.List;
import java.util.Optional;

public interface ExtensionPointCollection<E extends ExtensionPoint<?>> {
    boolean hasType(String typeId);

    Optional<E> getType(String typeId);

    List<E> getTypes();
}
