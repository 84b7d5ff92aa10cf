/*
 * Hands out data stores keyed by flavor and storage key. The SQLite implementation caches one
 * SQLiteDataStore per key pair in a synchronized map and optionally starts it before returning it.
 */
package com.garvozo.ignition.gateway.storeforward.stores;

import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class DataStoreFactory {

    protected final GatewayContext context;

    protected DataStoreFactory(GatewayContext context) {
        this.context = context;
    }

    public <T extends PersistentData> DataStore<T> getOrCreateStore(PersistentFlavor<T> flavor, StorageKey storageKey) {
        // Defaults startIfNew to true.
        return getOrCreateStore(flavor, storageKey, true);
    }

    public abstract <T extends PersistentData> DataStore<T> getOrCreateStore(PersistentFlavor<T> flavor,
                                                                             StorageKey storageKey, boolean startIfNew);

    /**
     * The base removal does nothing. Implementations that cache stores override it.
     */
    public <T extends PersistentData> void removeStore(PersistentFlavor<T> flavor, StorageKey storageKey) {
    }


    public static DataStoreFactory createSQLiteStoreFactory(GatewayContext context) {
        return new SQLiteStoreFactory(context);
    }

    protected static class SQLiteStoreFactory extends DataStoreFactory {

        private final Map<Multikey, SQLiteDataStore> stores;

        protected SQLiteStoreFactory(GatewayContext context) {
            super(context);
            stores = Collections.synchronizedMap(new HashMap<>());
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends PersistentData> DataStore<T> getOrCreateStore(PersistentFlavor<T> flavor,
                                                                        StorageKey storageKey, boolean startIfNew) {
            // Lower-casing with Locale.ROOT makes signatures that differ only in case share one
            // store, regardless of the default locale.
            String flavorString = flavor.signature().toLowerCase(Locale.ROOT);
            String storageIdString = storageKey.toString();
            Multikey key = new Multikey(flavorString, storageIdString);
            // Collections.synchronizedMap runs computeIfAbsent under its lock, so concurrent
            // callers with the same key get the same instance and only one is built.
            DataStore<T> store = (DataStore<T>) stores.computeIfAbsent(key, k -> new SQLiteDataStore(context, storageKey,
                (PersistentFlavor<PersistentData>) flavor, true));
            // startup runs on every call with startIfNew true, for a cached store as well as a
            // newly built one.
            if (startIfNew) {
                store.startup();
            }
            return store;
        }

        @Override
        public <T extends PersistentData> void removeStore(PersistentFlavor<T> flavor, StorageKey storageKey) {
            Multikey key = new Multikey(flavor.signature().toLowerCase(Locale.ROOT), storageKey.toString());
            // Only the cache entry is dropped, and nothing is called on the removed store. The
            // next getOrCreateStore for this key builds a new store.
            stores.remove(key);
        }
    }

}
