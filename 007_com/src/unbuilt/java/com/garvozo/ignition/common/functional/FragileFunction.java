package com.garvozo.ignition.common.functional;

/**
 * A {@link java.util.function.Function} that allows for the possibility of a
 * checked exception being thrown by {@link FragileFunction#apply(Object)}.
 *
 * @param <T> the type parameter for the function
 * @param <R> the result of the function
 * @param <E> the type of possible checked exception that could
 *            be thrown during the execution of the function.
 */
@FunctionalInterface
public interface FragileFunction<T, R, E extends Throwable> {
    /**
     * A lambda body here may throw E directly; callers then must catch it or declare E.
     */
    R apply(T t) throws E;
}
