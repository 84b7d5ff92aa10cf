package com.garvozo.ignition.common;

/**
 * A holder of a single value.
 *
 * @param <T> the type of the value
 */
public interface IValue<T> {

    /**
     * @return the value held
     */
    T get();
}
