package com.garvozo.ignition.common.functional;

/**
 * A {@link java.util.function.BiFunction} that allows for the possibility of a
 * checked exception being thrown by {@link FragileBiFunction#apply(Object, Object)}.
 *
 * @param <T> the first type parameter for the function
 * @param <U> the second type parameter for the function
 * @param <R> the result of the function
 * @param <E> the type of possible checked exception that could
 *            be thrown during the execution of the function.
 */
@FunctionalInterface
public interface FragileBiFunction<T, U, R, E extends Throwable> {
    /**
     * Unlike BiFunction.apply, this may throw the checked E, so callers must catch it or declare E
     * themselves.
     */
    R apply(T t, U u) throws E;
}
