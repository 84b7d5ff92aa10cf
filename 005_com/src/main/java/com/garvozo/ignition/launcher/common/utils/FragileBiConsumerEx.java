/*
 * BiConsumer whose accept may throw the checked exception type V.
 */
package com.garvozo.ignition.launcher.common.utils;

@FunctionalInterface
public interface FragileBiConsumerEx<T, U, V extends Exception> {
    void accept(T t, U u) throws V;
}
