/*
 * Acquires read, write or any given Lock and returns a CloseableLock whose close releases it, so
 * try-with-resources unlocks on exit. Each call locks once, so close each returned handle once, on
 * the acquiring thread.
 */
package com.garvozo.ignition.common.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CloseableReentrantReadWriteLock {
    private final ReentrantReadWriteLock lock;

    public CloseableReentrantReadWriteLock(boolean fair) {
        this.lock = new ReentrantReadWriteLock(fair);
    }

    public CloseableLock acquireReadLock() {
        Lock readLock = lock.readLock();
        readLock.lock();
        return readLock::unlock;
    }

    public CloseableLock acquireWriteLock() {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        return writeLock::unlock;
    }

    public static CloseableLock acquire(Lock lock) {
        lock.lock();
        return lock::unlock;
    }

    @FunctionalInterface
    public interface CloseableLock extends AutoCloseable {
        /**
         * Redeclared without throws so try-with-resources needs no catch.
         */
        @Override
        void close();
    }
}
