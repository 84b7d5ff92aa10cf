package com.garvozo.ignition.drivers.siemens.aglink;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.drivers.siemens.SymbolFsm;

import de.deltalogic.accon.aglink4.AgLink;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import org.eclipse.milo.opcua.stack.core.UaException;

public class NativeHandleCache {

    /**
     * Entries expire three minutes after being written and are capped at 50,000, so handles are
     * re-fetched periodically.
     */
    private final Cache<String, Long> nodeHandleCache;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final HandleFetcher cachedHandleFetcher;
    private final SymbolFsm symbolFsm;

    public NativeHandleCache(SymbolFsm symbolFsm) {
        this(
                symbolFsm,
                (address) -> symbolFsm.withSymbols(symbols -> AgLink.symbolic_GetNodeByPath(symbols.getRootHandle(), address)));
    }

    protected NativeHandleCache(SymbolFsm symbolFsm, HandleFetcher freshHandleFetcher) {
        this(
                symbolFsm,
                freshHandleFetcher,
                CacheBuilder.newBuilder()
                        .maximumSize(50000)
                        .expireAfterWrite(Duration.ofMinutes(3))
                        .build());
    }

    protected NativeHandleCache(
            SymbolFsm symbolFsm, HandleFetcher freshHandleFetcher, Cache<String, Long> nodeHandleCache) {

        this.symbolFsm = symbolFsm;
        this.nodeHandleCache = nodeHandleCache;
        this.cachedHandleFetcher = (address) -> {
            // Read holds are counted so they can be dropped and restored exactly; a read lock
            // can't be upgraded to a write lock in ReentrantReadWriteLock, and trying would
            // deadlock.
            int readHoldsWhenEntered = lock.getReadHoldCount();
            var handle = nodeHandleCache.getIfPresent(address);
            if (handle == null) {
                // Perform cache recovery.

                // If we have a read lock, first release it.
                if (readHoldsWhenEntered > 0) {
                    for (int i = 0; i < readHoldsWhenEntered; i++) {
                        lock.readLock().unlock();
                    }
                }

                // Immediately acquire a write lock to run the miss logic.
                lock.writeLock().lock();
                try {
                    /*
                     * Perform a secondary look up after we've acquired the write lock that may
                     * have been waiting for a long period on the read lock. We could have multiple threads queued
                     * behind a write lock, if a value isn't cached we don't want them all queuing up and
                     * serially performing the fresh lookup, we only want to do a fresh lookup once.
                     */
                    handle = nodeHandleCache.getIfPresent(address);

                    if (handle == null) {
                        // Fetch and insert happen under the write lock, so no other reader sees
                        // the cache while it's being filled.
                        handle = freshHandleFetcher.fetchHandle(address);
                        nodeHandleCache.put(address, handle);
                    }
                } finally {
                    // Restore the read locks held on entry.
                    if (readHoldsWhenEntered > 0) {
                        // Read holds are re-acquired while still holding the write lock, a
                        // permitted downgrade, so the caller's enclosing unlock stays balanced.
                        for (int i = 0; i < readHoldsWhenEntered; i++) {
                            lock.readLock().lock();
                        }
                    }

                    // Release the write lock. We will decrement the read lock when leaving.
                    lock.writeLock().unlock();
                }
            }
            // A handle fetched during a caller's read lock may come from a different lock epoch,
            // since the read lock was briefly released.
            return handle;
        };
    }

    /**
     * Runs the action under a shared read lock inside the symbol state, so removals, which take
     * the write lock, can't run concurrently.
     */
    public <T> T withHandles(Function<HandleFetcher, T> action) throws UaException {
        return symbolFsm.withSymbols(symbolInfo -> {
            lock.readLock().lock();
            try {
                return action.apply(cachedHandleFetcher);
            } finally {
                lock.readLock().unlock();
            }
        });
    }

    /**
     * Exclusive variant for actions that must not overlap any other handle users.
     */
    public <T> T withHandlesWriteLock(Function<HandleFetcher, T> action) throws UaException {
        return symbolFsm.withSymbols(symbolInfo -> {
            lock.writeLock().lock();
            try {
                return action.apply(cachedHandleFetcher);
            } finally {
                lock.writeLock().unlock();
            }
        });
    }

    public void removeHandles(Collection<String> addresses) {
        lock.writeLock().lock();
        try {
            nodeHandleCache.invalidateAll(addresses);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Each key is tested by prefix, so this is linear in cache size.
     */
    public void removeHandlesWithPrefix(String prefix) {
        lock.writeLock().lock();
        try {
            nodeHandleCache.asMap().keySet().removeIf(address -> address.startsWith(prefix));
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void removeAllHandles() {
        lock.writeLock().lock();
        try {
            nodeHandleCache.invalidateAll();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
