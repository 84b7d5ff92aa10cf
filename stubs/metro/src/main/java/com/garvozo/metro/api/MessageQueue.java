// Stands in for com.garvozo.metro.api.MessageQueue of the gateway network library.
package com.garvozo.metro.api;

import java.util.function.BiConsumer;

/**
 * A queue of messages to one server. {@code post} sends without waiting for an answer; {@code call}
 * hands the answer, or the error, to the callback.
 */
public interface MessageQueue {
    String getId();

    void post(Message message);

    <R> void call(Message message, BiConsumer<R, Throwable> callback);

    <R> void call(String intentName, Object data, BiConsumer<R, Throwable> callback);

    <R> void call(String intentName, Object data, BiConsumer<R, Throwable> callback, int timeoutMS);

    MessageQueueStatus getStatus();

    void pause();

    void resume();

    /**
     * Cancels every task not yet sent; their callbacks get a cancellation error.
     */
    void cancelAllPending();
}
