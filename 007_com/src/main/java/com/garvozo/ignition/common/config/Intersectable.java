package com.garvozo.ignition.common.config;

import java.util.List;

/**
 * A class that implements property set item that can be intersect.
 * @param <T> the class type.
 */
public interface Intersectable<T> {
    /**
     * Combines the values from several property sets into one; the list includes the receiver's
     * own value.
     */
    T intersect(List<T> values);
}
