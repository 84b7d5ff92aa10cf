package com.garvozo.ignition.common.functional;

/**
 * A {@link java.util.function.Supplier} that allows for the possibility of a
 * checked exception being thrown by {@link FragileSupplier#get()}.
 *
 * @param <T> the result of the function
 * @param <E> the type of possible checked exception that could
 *            be thrown during the execution of the function.
 */
@FunctionalInterface
public interface FragileSupplier<T, E extends Throwable> {
    /**
     * Any E thrown here reaches the caller unwrapped; a plain Supplier lambda would have to wrap
     * it first.
     */
    T get() throws E;
}
