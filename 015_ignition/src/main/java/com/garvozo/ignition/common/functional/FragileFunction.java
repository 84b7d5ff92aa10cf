/*
 * A one-argument function whose apply may throw E; identity returns its input unchanged.
 */
package com.garvozo.ignition.common.functional;

@FunctionalInterface
public interface FragileFunction<T, R, E extends Throwable> {
    R apply(T t) throws E;

    static <T, E extends Throwable> FragileFunction<T, T, E> identity() {
        return t -> t;
    }
}
