// Stands in for com.garvozo.metro.impl.queues.BasicMessageTask of the gateway network library.
package com.garvozo.metro.impl.queues;

import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.impl.MessageStatTracker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * The task of one message: it completes with the answer (or, for a message that expects none, the
 * delivery acknowledgement) or with an error.
 */
public class BasicMessageTask<T> implements MessageTask<T> {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final long taskId = NEXT_ID.incrementAndGet();
    private final Message message;
    private final boolean expectsResponse;
    private final CompletableFuture<T> result = new CompletableFuture<>();
    private volatile MessageStatTracker.MessageOperation operation;

    public BasicMessageTask(Message message, boolean expectsResponse) {
        this.message = message;
        this.expectsResponse = expectsResponse;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    @Override
    public Object getData() {
        return message.getData();
    }

    @Override
    public long taskId() {
        return taskId;
    }

    @Override
    public String getTargetIntent() {
        return message.getIntentName();
    }

    @Override
    public boolean expectsResponse() {
        return expectsResponse;
    }

    @Override
    public boolean isValid() {
        return !result.isDone();
    }

    @Override
    public void messageSent() {
        if (operation != null) {
            operation.start();
        }
    }

    @Override
    public void deliveryAck() {
        if (!expectsResponse) {
            complete(null, null);
        }
    }

    @Override
    public void error(Throwable error) {
        complete(null, error);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void responseReceived(Object data) {
        complete((T) data, null);
    }

    private void complete(T value, Throwable error) {
        if (operation != null) {
            operation.finish();
        }
        if (error != null) {
            result.completeExceptionally(error);
        } else {
            result.complete(value);
        }
    }

    @Override
    public void whenComplete(BiConsumer<? super T, ? super Throwable> consumer) {
        result.whenComplete((value, error) -> consumer.accept(value,
            error instanceof java.util.concurrent.CompletionException ce && ce.getCause() != null ? ce.getCause() : error));
    }

    @Override
    public void setMessageOperation(MessageStatTracker.MessageOperation operation) {
        this.operation = operation;
    }
}
