/*
 * Holds resource-collection snapshots keyed by collection name and merges their signatures into
 * one set of redundancy signatures. Each constructor and addResourceSnapshot store a snapshot
 * under its collection name, so a later snapshot with the same name replaces the earlier one.
 * getSignatures reads all stored snapshots at call time.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Map of resource collection snapshots, keyed by resource collection name, for redundancy
 * synchronization
 */
public class RedundancyResourceSnapshot extends RedundancySnapshot {

    /**
     * One entry per collection name; the last put for a name wins.
     */
    protected final Map<String, Snapshot> internalSnapshots = new HashMap<>();

    public RedundancyResourceSnapshot() {
    }

    public RedundancyResourceSnapshot(Snapshot resourceSnapshot) {
        internalSnapshots.put(resourceSnapshot.getResourceCollectionName(), resourceSnapshot);
    }

    public RedundancyResourceSnapshot(List<Snapshot> resourceSnapshots) {
        resourceSnapshots.forEach(snapshot -> internalSnapshots.put(snapshot.getResourceCollectionName(), snapshot));
    }

    public void addResourceSnapshot(Snapshot resourceSnapshot) {
        internalSnapshots.put(resourceSnapshot.getResourceCollectionName(), resourceSnapshot);
    }

    public @Nullable Snapshot getResourceSnapshot(String resourceCollectionName) {
        // Returns null when no snapshot was stored under that name.
        return internalSnapshots.get(resourceCollectionName);
    }

    public @NonNull Set<Snapshot> getResourceSnapshots() {
        // Copies the values into a new set, so changing the returned set leaves the map untouched.
        return new HashSet<>(internalSnapshots.values());
    }

    @Override
    public @NonNull Set<RedundancySignature> getSignatures() {
        Set<RedundancySignature> signatures = new HashSet<>();

        // Signatures from every snapshot go into one set, so pairs that compare equal appear once.
        for (var snapshot : internalSnapshots.values()) {
            snapshot.getSignatures().forEach(sig -> {
                // Each resource id is wrapped in ComparableResourceId before the
                // RedundancySignature is built.
                var sigId = new ComparableResourceId(sig.resourceId());
                signatures.add(new RedundancySignature(sigId, sig.signature()));
            });
        }

        return signatures;
    }
}
