package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;

import java.util.Objects;

/**
 * Sealed so that handlers can switch over exactly these two event kinds without a default branch.
 */
public sealed interface SinkLifecycleEvent permits SinkLifecycleEvent.SinkRenamed, SinkLifecycleEvent.SinkDeleted {
    /**
     * The old key is read from the sink before the rename. newSinkId is not normalized here,
     * unlike the ids inside StorageKey.
     */
    static SinkRenamed sinkRenamed(DataSink<?> sink, String newSinkId) {
        Objects.requireNonNull(sink, "sink");
        return new SinkRenamed(sink.getInfo().storageKey(), newSinkId, sink.getSupportedFlavor());
    }

    /**
     * Captures the key, flavor and engine binding at deletion time, so the event stays usable
     * after the sink object is gone.
     */
    static SinkDeleted sinkDeleted(DataSink<?> sink) {
        Objects.requireNonNull(sink, "sink");
        return new SinkDeleted(sink.getInfo().storageKey(), sink.getSupportedFlavor(), sink.isEngineBound());
    }

    /**
     * Holds info related to a sink rename event, with the old storage key, the new name, and the supported flavor
     */
    record SinkRenamed(
        StorageKey oldStorageKey,
        String newSinkId,
        PersistentFlavor<?> flavor
    ) implements SinkLifecycleEvent {
        /**
         * A blank new id is rejected because StorageKey refuses blank sink ids, so such a rename
         * could never form a key.
         */
        public SinkRenamed {
            Objects.requireNonNull(oldStorageKey, "oldStorageKey");
            Objects.requireNonNull(newSinkId, "newSinkId");
            Objects.requireNonNull(flavor, "flavor");

            if (newSinkId.isBlank()) {
                throw new IllegalArgumentException("newSinkId must not be blank");
            }
        }
    }

    /**
     * Holds information related to a sink deletion event, with the storage key, the supported flavor, and whether the associated sink was engine-bound
     */
    record SinkDeleted(
        StorageKey storageKey,
        PersistentFlavor<?> flavor,
        boolean isEngineBound
    ) implements SinkLifecycleEvent {
        /**
         * isEngineBound is a primitive and needs no null check.
         */
        public SinkDeleted {
            Objects.requireNonNull(storageKey, "storageKey");
            Objects.requireNonNull(flavor, "flavor");
        }
    }
}
