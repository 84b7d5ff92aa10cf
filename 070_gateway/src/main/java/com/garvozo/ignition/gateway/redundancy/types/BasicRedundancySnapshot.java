/*
 * Holds a mutable set of per-entry signatures and a flag fixed at construction, and lets callers
 * look up, replace and remove entries by id; the digest over the set comes from the inherited
 * calculateSnapshotDigest.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * A basic (and mutable) implementation of {@link RedundancySnapshot}.
 */
public class BasicRedundancySnapshot extends RedundancySnapshot {

    protected final Set<RedundancySignature> signatures;
    protected final boolean isEmptySnapshot;

    public BasicRedundancySnapshot(final boolean isEmptySnapshot) {
        this.isEmptySnapshot = isEmptySnapshot;
        signatures = new HashSet<>();
    }

    public BasicRedundancySnapshot(
        final boolean isEmptySnapshot,
        final Set<RedundancySignature> signatures
    ) {
        // The given set is stored without copying, so later add, update and remove calls also
        // change the caller's set.
        this.signatures = signatures;
        this.isEmptySnapshot = isEmptySnapshot;
    }

    @NonNull
    @Override
    public Set<RedundancySignature> getSignatures() {
        return signatures;
    }

    public void addSignature(RedundancySignature signature) {
        signatures.add(signature);
    }

    /**
     * Fetch the signature with the given identifier.
     *
     * @param id a unique identifier
     * @return an Optional of the corresponding {@link RedundancySignature}; or Optional.empty()
     */
    public Optional<RedundancySignature> getSignature(Comparable<?> id) {
        // Linear scan comparing each id with equals; if several signatures share an id, whichever
        // the set's iteration meets first is returned.
        return signatures.stream().filter(signature -> signature.id().equals(id)).findFirst();
    }


    public void updateSignature(RedundancySignature updatedSignature) {
        // Removing the match first leaves only the new signature under that id; without it the old
        // entry could stay beside the new one.
        getSignature(updatedSignature.id()).ifPresent(signature -> signatures.remove(signature));
        signatures.add(updatedSignature);
    }

    public RedundancySignature removeSignature(Comparable<?> id) {
        // orElseThrow throws NoSuchElementException when no signature has this id, so callers must
        // know the id is present.
        RedundancySignature signature = getSignature(id).orElseThrow();
        signatures.remove(signature);
        return signature;
    }

    public boolean isEmptySnapshot() {
        return isEmptySnapshot;
    }

    @Override
    public String toString() {
        return "BasicRedundancySnapshot{" +
            "signatures=" + signatures +
            ", isEmptySnapshot=" + isEmptySnapshot +
            '}';
    }
}
