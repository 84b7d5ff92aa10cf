package com.garvozo.ignition.drivers.siemens.aglink;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.drivers.siemens.SymbolFsm;

import de.deltalogic.accon.aglink4.AgLink;

import java.time.Duration;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import org.eclipse.milo.opcua.stack.core.UaException;

/**
 * Maps string addresses to native node handles, guarded by a read/write lock so clearing never
 * runs during an action.
 */
public class NativeHandleCache {
    private final Cache<String, Long> nodeHandleCache;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final HandleFetcher cachedHandleFetcher;
    private final SymbolFsm symbolFsm;

    public NativeHandleCache(SymbolFsm symbolFsm) {
        this(symbolFsm, address -> symbolFsm.withSymbols(symbols -> AgLink.symbolic_GetNodeByPath(symbols.rootHandle(), address)));
    }

    protected NativeHandleCache(SymbolFsm symbolFsm, HandleFetcher freshHandleFetcher) {
        // At most 50000 addresses are kept, and each entry is dropped three minutes after it was
        // written, so stale handles are refetched.
        this(symbolFsm, freshHandleFetcher, CacheBuilder.newBuilder().maximumSize(50000).expireAfterWrite(Duration.ofMinutes(3)).build());
    }

    protected NativeHandleCache(SymbolFsm symbolFsm, HandleFetcher freshHandleFetcher, Cache<String, Long> nodeHandleCache) {
        this.symbolFsm = symbolFsm;
        this.nodeHandleCache = nodeHandleCache;
        this.cachedHandleFetcher = address -> {
            // check the handle cache first
            int readHoldsWhenEntered = lock.getReadHoldCount();

            Long handle = nodeHandleCache.getIfPresent(address);
            if (handle == null) {
                // If not present in cache, get the write lock and check again
                // In the case where a thread got to the write lock after another thread had updated the cache
                if (readHoldsWhenEntered > 0) {
                    // if this thread had a read lock when this function was called
                    // free its read locks before trying to acquire the exclusive write lock
                    for (int i = 0; i < readHoldsWhenEntered; i++) {
                        // ReentrantReadWriteLock cannot upgrade a read lock to a write lock;
                        // requesting the write lock while this thread still holds read holds would
                        // deadlock, so every read hold is released first.
                        lock.readLock().unlock();
                    }
                }

                // get the write lock
                lock.writeLock().lock();
                try {
                    // Another thread may have filled this address while this one waited for the
                    // write lock, so a second lookup avoids a duplicate native fetch.
                    handle = nodeHandleCache.getIfPresent(address); // check a second time
                    if (handle == null) {
                        // still not in the cache, fetch the handles
                        handle = freshHandleFetcher.fetchHandle(address);
                        // A failing fetch throws before put, so nothing is cached for that address
                        // and the exception propagates after the locks are restored.
                        nodeHandleCache.put(address, handle);
                    }
                } finally {
                    if (readHoldsWhenEntered > 0) {
                        // re-acquire pre-existing read locks
                        for (int i = 0; i < readHoldsWhenEntered; i++) {
                            // Read holds are taken back before the write lock is released, which
                            // is a permitted downgrade, so the caller's withHandles finally block
                            // still finds the same number of holds to unlock.
                            lock.readLock().lock();
                        }
                    }
                    lock.writeLock().unlock();
                }
            }
            return handle;
        };
    }

    /**
     * Executes the supplied <tt>action</tt> with a handle resolver, inside {@link SymbolFsm#withSymbols}.
     * <p>
     * The resolver, provided as a parameter, attempts to retrieve handles from a built-in cache, or directly from the
     * PLC if the string address is not present in the cache.
     *
     * @throws UaException if something goes wrong.
     */
    public <T> T withHandles(Function<HandleFetcher, T> action) throws UaException {
        return symbolFsm.withSymbols(symbolInfo -> {
            // The read lock lets many actions resolve handles at once while removeAllHandles,
            // which takes the write lock, waits until no action is running.
            lock.readLock().lock();
            try {
                return action.apply(cachedHandleFetcher);
            } finally {
                lock.readLock().unlock();
            }
        });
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
