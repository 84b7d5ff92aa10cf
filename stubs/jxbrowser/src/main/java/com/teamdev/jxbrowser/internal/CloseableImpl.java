// Stand-in for the engine's base of closeable objects.
package com.teamdev.jxbrowser.internal;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An engine object that can be closed once; its operations then fail with IllegalStateException.
 */
public abstract class CloseableImpl implements AutoCloseable {

    private final AtomicBoolean closed = new AtomicBoolean();

    @Override
    public void close() {
        closed.set(true);
    }

    public boolean isClosed() {
        return closed.get();
    }

    protected void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException("The object is closed: " + getClass().getSimpleName());
        }
    }
}
