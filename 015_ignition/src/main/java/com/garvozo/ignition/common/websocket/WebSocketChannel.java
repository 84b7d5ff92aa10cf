/*
 * Wraps one Jetty WebSocket session and sends binary messages over it one at a time, blocking each
 * caller until its send finishes.
 */
package com.garvozo.ignition.common.websocket;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.jspecify.annotations.NonNull;

/**
 * Represents a channel to website clients that allows you to send messages to a single session.
 */
public final class WebSocketChannel {
    private final Lock lock = new ReentrantLock();
    private final Session session;

    public WebSocketChannel(Session session) {
        this.session = Objects.requireNonNull(session, "session cannot be null");
    }

    public Session getSession() {
        return session;
    }

    /**
     * The lock lets only one send be outstanding on the session at a time. join blocks until Jetty
     * completes the callback. A failed send surfaces as an exception and is wrapped, and finally
     * releases the lock either way.
     */
    public void sendMessage(@NonNull ByteBuffer message) throws WebSocketChannelException {
        lock.lock();

        try {
            var callback = new Callback.Completable();
            session.sendBinary(message, callback);
            callback.join();
        } catch (Exception e) {
            throw new WebSocketChannelException("Unable to send message", e);
        } finally {
            lock.unlock();
        }
    }

}
