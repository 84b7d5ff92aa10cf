package com.garvozo.ignition.common.util;

/**
 * An equality relation of its own for a type, used by the custom equality sets in place of the type's
 * {@code equals} and {@code hashCode}. Equal objects must have equal hash codes.
 */
public interface Equator<T> {

    /**
     * Takes the place of equals, so it must be symmetric and transitive.
     */
    boolean areEqual(T a, T b);

    int hashCode(T object);
}
