/*
 * Keeps one sync id tracker per key, each backed by a SyncIdRecord row in the gateway's local
 * persistence store. getOrCreate returns the cached tracker for a key or builds one, and building
 * loads the matching row or creates and saves a new one. getLastSyncId and setLastSyncId then read
 * and persist the SyncId field under the tracker's own lock.
 */
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import fenmevik.dataset.SQuery;

/**
 * Implementation of {@link SyncIdTracker} that persists itself in the internal database of the gateway.
 */
public class InternalDbSyncIdTracker implements SyncIdTracker {
    /**
     * Static cache keyed by record key; this class adds entries to it and never removes them.
     */
    private static final Map<String, InternalDbSyncIdTracker> INSTANCES = new HashMap<>();

    private GatewayContext context;
    private SyncIdRecord record;

    @Nonnull
    public static synchronized InternalDbSyncIdTracker getOrCreate(GatewayContext context, String key) {
        // The context is used only the first time a key is seen; later calls with another context
        // get the tracker built with the first one.
        return INSTANCES.computeIfAbsent(key, k -> new InternalDbSyncIdTracker(context, key));
    }

    public static boolean hasBeenInitialized() {
        return !INSTANCES.isEmpty();
    }

    private InternalDbSyncIdTracker(GatewayContext context, String key) {
        this.context = context;
        record = context.getLocalPersistenceInterface().queryOne(new SQuery<>(SyncIdRecord.META).eq(SyncIdRecord.Key, key));

        if (record == null) {
            // Add new record if sync id was not previously recorded.
            record = context.getLocalPersistenceInterface().createNew(SyncIdRecord.META);
            record.setString(SyncIdRecord.Key, key);
            // The new row is saved at once, so it exists in storage before any setLastSyncId call.
            context.getLocalPersistenceInterface().save(record);
        }
    }

    @Override
    public long getLastSyncId() {
        synchronized (this) {
            if (record == null) {
                throw new IllegalStateException("Sync id tracker not properly initialized.");
            }

            return record.getLong(SyncIdRecord.SyncId);
        }
    }

    @Override
    public void setLastSyncId(long value) {
        synchronized (this) {
            if (record == null) {
                throw new IllegalStateException("Sync id tracker not properly initialized.");
            }

            record.setLong(SyncIdRecord.SyncId, value);
            // Each new value is saved straight away, so the stored id follows every successful
            // sync.
            context.getLocalPersistenceInterface().save(record);
        }
    }

}
