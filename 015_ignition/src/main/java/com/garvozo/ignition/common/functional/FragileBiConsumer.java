package com.garvozo.ignition.common.functional;

/**
 * A {@link java.util.function.BiConsumer} that allows for the possibility of a checked exception
 * being thrown by {@link FragileBiConsumer#accept(Object, Object)}.
 *
 * @param <T> the type of the first argument to the operation
 * @param <U> the type of the second argument to the operation
 * @param <E> the type of possible checked exception that could be thrown during the operation.
 */
@FunctionalInterface
public interface FragileBiConsumer<T, U, E extends Throwable> {

    /**
     * E lets the lambda throw a checked exception that the caller must handle or declare.
     */
    void accept(T t, U u) throws E;
}
