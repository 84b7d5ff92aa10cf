// Stand-in for the engine's helper that unwraps engine objects to a requested type.
package com.teamdev.jxbrowser.internal;

/**
 * Unwraps an engine object to one of the types it stands for.
 */
public final class Wrappers {

    private Wrappers() {
    }

    /**
     * @throws IllegalArgumentException if the object is not of the type
     */
    public static <T> T unwrap(Object object, Class<T> type) {
        if (type.isInstance(object)) {
            return type.cast(object);
        }
        throw new IllegalArgumentException(
            String.format("%s is not a %s", object == null ? "null" : object.getClass().getName(), type.getName()));
    }
}
