package com.garvozo.ignition.common.config;

/**
 * A class that implements Mergable can combine other objects that are the same and have updated the object passed in.
 * @param <T> the class type.
 */
public interface Mergable<T> {
    default void merge(T other) {
        // Convenience form that merges everything, inherited values included.
        this.merge(other, false);
    }

    void merge(T other, boolean localOnly);
}
