// Stands in for com.garvozo.metro.api.Stream of the gateway network library.
package com.garvozo.metro.api;

/**
 * A value that a service returns as a stream, so that a large result can travel in pieces. It is
 * read with {@link #get} and released with {@link #close}.
 */
public final class Stream<T> implements AutoCloseable {
    private final T value;
    private volatile boolean closed;

    private Stream(T value) {
        this.value = value;
    }

    public static <T> Stream<T> of(T value) {
        return new Stream<>(value);
    }

    public T get() {
        if (closed) {
            throw new IllegalStateException("The stream is closed");
        }
        return value;
    }

    /**
     * Closes the value too where it is closeable.
     */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            if (value instanceof AutoCloseable c) {
                try {
                    c.close();
                } catch (Exception e) {
                    throw new IllegalStateException("Could not close the streamed value", e);
                }
            }
        }
    }
}
