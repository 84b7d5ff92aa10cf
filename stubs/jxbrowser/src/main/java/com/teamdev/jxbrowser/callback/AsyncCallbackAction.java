// Stand-in for the base of the actions of the engine's asynchronous callbacks.
package com.teamdev.jxbrowser.callback;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Sends one response of an asynchronous callback; a second response is an error.
 */
public abstract class AsyncCallbackAction<R> {

    private final Consumer<R> consumer;
    private final AtomicBoolean closed = new AtomicBoolean();

    protected AsyncCallbackAction(Consumer<R> consumer) {
        this.consumer = consumer;
    }

    /**
     * @throws IllegalStateException if the action has already responded
     */
    protected void send(R response) {
        if (closed.getAndSet(true)) {
            throw new IllegalStateException("The callback has already been answered");
        }
        consumer.accept(response);
    }

    /**
     * @return whether the action has responded
     */
    public boolean isClosed() {
        return closed.get();
    }
}
