/*
 * Holds an immutable record of one collection's name, manifest and set of resource signatures,
 * used to compare states over time. The constructor requires that every signature's ResourceId
 * belongs to the named collection.
 */
package com.garvozo.ignition.common.resourcecollection;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public class Snapshot {

    private final String resourceCollectionName;
    private final ResourceCollectionManifest manifest;
    private final ImmutableSet<ResourceSignature> signatures;

    public Snapshot(
            @NonNull String resourceCollectionName,
            @NonNull ResourceCollectionManifest resourceCollectionManifest,
            @NonNull Set<ResourceSignature> signatures
    ) {
        Preconditions.checkNotNull(resourceCollectionName);
        Preconditions.checkNotNull(signatures);
        // A signature from another collection throws IllegalStateException with the message
        // projectName mismatch; an empty set passes.
        Preconditions.checkState(
                signatures.stream()
                        .allMatch(rs -> resourceCollectionName.equals(rs.resourceId().getResourceCollectionName())),
                "projectName mismatch"
        );

        this.resourceCollectionName = resourceCollectionName;
        this.manifest = resourceCollectionManifest;
        // ImmutableSet.copyOf makes a copy that later changes to the caller's set cannot reach,
        // and it rejects null elements.
        this.signatures = ImmutableSet.copyOf(signatures);
    }

    public @NonNull String getResourceCollectionName() {
        return resourceCollectionName;
    }

    public @NonNull ResourceCollectionManifest getManifest() {
        return manifest;
    }

    public @NonNull ImmutableSet<ResourceSignature> getSignatures() {
        return signatures;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        Snapshot that = (Snapshot) o;
        // Equality uses the name and the signatures but not the manifest. Because getClass must
        // match exactly, a Snapshot never equals an EffectiveSnapshot.
        return Objects.equals(resourceCollectionName, that.resourceCollectionName) &&
                Objects.equals(signatures, that.signatures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceCollectionName, signatures);
    }
}
