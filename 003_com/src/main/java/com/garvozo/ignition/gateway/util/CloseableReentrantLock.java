package com.garvozo.ignition.gateway.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A trivial extension of ReentrantLock which itself is AutoCloseable.
 */
public class CloseableReentrantLock extends ReentrantLock implements AutoCloseable {

    /**
     * Locks and returns this, so it can be used as try (lock.open()) { ... } and unlocks on close.
     */
    public CloseableReentrantLock open() {
        this.lock();
        return this;
    }

    @Override
    public void close() {
        // Throws IllegalMonitorStateException if the calling thread does not hold the lock.
        this.unlock();
    }

}
