// Stands in for com.garvozo.metro.api.MessageTask of the gateway network library.
package com.garvozo.metro.api;

import com.garvozo.metro.impl.MessageStatTracker;

import java.util.function.BiConsumer;

/**
 * A message waiting in a queue, with what happens to it: sent, acknowledged, answered, failed.
 *
 * @param <T> the type of the answer
 */
public interface MessageTask<T> {
    Message getMessage();

    /**
     * The data sent; a task may build it when it is sent.
     */
    Object getData();

    long taskId();

    String getTargetIntent();

    boolean expectsResponse();

    /**
     * False once the task has completed, failed or been cancelled.
     */
    boolean isValid();

    void messageSent();

    void deliveryAck();

    void error(Throwable error);

    void responseReceived(Object data);

    void whenComplete(BiConsumer<? super T, ? super Throwable> consumer);

    void setMessageOperation(MessageStatTracker.MessageOperation operation);
}
