package com.garvozo.ignition.common.functional;

import java.util.function.Consumer;

/**
 * A {@link Consumer} that allows for the possibility of a checked exception being thrown by
 * {@link FragileConsumer#accept(Object)}.
 *
 * @param <T> the type of the input to the operation
 * @param <E> the type of possible checked exception that could be thrown during the operation.
 */
@FunctionalInterface
public interface FragileConsumer<T, E extends Throwable> {

    void accept(T t) throws E;

    /**
     * Adapts a fragile consumer to a plain {@link Consumer}, for use where checked exceptions
     * cannot be thrown, such as {@code Stream.forEach}. Unchecked exceptions and errors pass
     * through as they are; a checked exception is rethrown wrapped in a {@link RuntimeException}.
     */
    static <T, E extends Throwable> Consumer<T> wrap(FragileConsumer<T, E> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                // The checked exception becomes the cause; callers can recover it with getCause().
                throw new RuntimeException(e);
            }
        };
    }
}
