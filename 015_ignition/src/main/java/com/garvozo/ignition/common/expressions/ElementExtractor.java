package com.garvozo.ignition.common.expressions;

import org.jspecify.annotations.Nullable;

/**
 * An abstraction layer to provide a common interface for accessing deep elements in objects which can be represented
 * as map/tree structures, or at least very similar to it like JsonObjects, Documents, etc.
 * @param <T> The element type handled by this extractor
 */
public interface ElementExtractor<T> {

    boolean isMap(@Nullable T element);

    /**
     * Returns a map entry, or throws ElementNotFoundException if not found
     */
    @Nullable T extractKey(T element, String key);

    String mapName();

    boolean isArray(@Nullable T element);

    /**
     * Returns an array item, or throws ElementNotFoundException if not found
     */
    @Nullable T extractIndex(T element, int index);

    int arraySize(T element);

    String arrayName();

    boolean isNull(@Nullable T element);

    boolean isPrimitive(@Nullable T element);

    Object toJava(T element);

    /**
     * Shared instance built without a stack trace and not suppressible, so throwing it is cheap
     * and it can be used for control flow during lookups.
     */
    class ElementNotFoundException extends RuntimeException {

        public static final ElementNotFoundException INSTANCE = new ElementNotFoundException();

        private ElementNotFoundException() {
            super("Element not found", null, false, false);
        }
    }
}
