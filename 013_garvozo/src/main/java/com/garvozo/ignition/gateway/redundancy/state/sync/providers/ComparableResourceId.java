/*
 * Wraps a ResourceId so resource ids can be sorted, ordering first by collection name and then by
 * resource path. A null collection name sorts before any named collection. Ids in the same
 * collection, or both without a collection, are ordered by path alone.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.garvozo.ignition.common.resourcecollection.ResourceId;

import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class ComparableResourceId implements Comparable<ComparableResourceId> {
    private final ResourceId resourceId;

    public ComparableResourceId(ResourceId id) {
        resourceId = id;
    }

    @Override
    public int compareTo(@NonNull ComparableResourceId other) {
        // Paths are compared only when the collection names are equal, so ids in collections "a"
        // and "b" sort by name whatever their paths.
        if (!Objects.equals(resourceId.getResourceCollectionName(), other.getResourceId().getResourceCollectionName())) {
            if (resourceId.getResourceCollectionName() == null &&
                other.getResourceId().getResourceCollectionName() == null) {
                return resourceId.getResourcePath().compareTo(other.resourceId.getResourcePath());
            } else if (resourceId.getResourceCollectionName() == null &&
                other.getResourceId().getResourceCollectionName() != null) {
                // A null collection name sorts before any non-null one, and the next branch gives
                // the mirror result.
                return -1;
            } else if (resourceId.getResourceCollectionName() != null &&
                other.getResourceId().getResourceCollectionName() == null) {
                return 1;
            } else {
                return resourceId.getResourceCollectionName()
                    .compareTo(other.getResourceId().getResourceCollectionName());
            }
        } else {
            return resourceId.getResourcePath().compareTo(other.resourceId.getResourcePath());
        }
    }

    public ResourceId getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return "ComparableResourceId{" +
            "resourceId=" + resourceId +
            '}';
    }
}
