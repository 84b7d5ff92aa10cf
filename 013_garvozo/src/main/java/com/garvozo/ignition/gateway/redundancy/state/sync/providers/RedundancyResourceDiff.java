/*
 * Holds one AbsoluteDiff per collection name, plus the manifests of collections to create and the
 * names of collections to delete, together with a manifest digest fixed at construction. Callers
 * add entries through the add methods and read them back through the getters.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff.AbsoluteDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * RedundancyResourceDiff is a custom diff class that extends functionality of the platform diff class.
 * <ul>
 * <li> It can hold multiple ResourceCollectionDiffs in a single object.</li>
 * <li> It can keep track of created collections by storing their Manifest.</li>
 * <li> It can keep track of deleted collections by storing their name.</li>
 * </ul>
 *
 */
public class RedundancyResourceDiff {
    /**
     * Keyed by collection name: adding a diff for a name already present replaces the earlier
     * diff.
     */
    private final Map<String, AbsoluteDiff> resourceDiffs = new HashMap<>();
    private final String manifestDigest;

    private final Map<String, ResourceCollectionManifest> createdCollections = new HashMap<>();
    private final Set<String> deletedCollections = new HashSet<>();

    /**
     * The given diff becomes the first entry; manifestDigest cannot change after construction.
     */
    public RedundancyResourceDiff(@NonNull AbsoluteDiff resourceDiff, @NonNull String manifestDigest) {
        resourceDiffs.put(resourceDiff.getResourceCollectionName(), resourceDiff);
        this.manifestDigest = manifestDigest;
    }

    public RedundancyResourceDiff(List<AbsoluteDiff> absoluteDiffs, String manifestDigest) {
        // If the list has two diffs with the same collection name, the later one wins.
        absoluteDiffs.forEach(diff -> resourceDiffs.put(diff.getResourceCollectionName(), diff));
        this.manifestDigest = manifestDigest;
    }

    public Set<AbsoluteDiff> getResourceDiffs() {
        // Returns a new set on every call, so changing it does not alter this object.
        return resourceDiffs.values().stream().collect(Collectors.toSet());
    }

    public @Nullable AbsoluteDiff getResourceDiff(String resourceCollectionName) {
        return resourceDiffs.get(resourceCollectionName);
    }

    public void addResourceDiff(@NonNull AbsoluteDiff resourceDiff) {
        resourceDiffs.put(resourceDiff.getResourceCollectionName(), resourceDiff);
    }

    public void addCreatedCollection(String collectionName, ResourceCollectionManifest manifest) {
        createdCollections.put(collectionName, manifest);
    }

    public Map<String, ResourceCollectionManifest> getCreatedCollections() {
        // Returns the internal map itself, so changes made by a caller are seen by every later
        // reader.
        return createdCollections;
    }

    public void addDeletedCollection(String resourceCollectionName) {
        deletedCollections.add(resourceCollectionName);
    }

    public Set<String> getDeletedCollections() {
        // Also the live internal set; adding a name twice keeps a single entry.
        return deletedCollections;
    }

    public String getManifestDigest() {
        return manifestDigest;
    }

    @Override
    public String toString() {
        return "RedundancyResourceDiff" +
                "{resourceDiffs=" + resourceDiffs +
                ", manifestDigest='" + manifestDigest + '\'' +
                ", createdCollections=" + createdCollections +
                ", deletedCollections=" + deletedCollections +
                '}';
    }
}
