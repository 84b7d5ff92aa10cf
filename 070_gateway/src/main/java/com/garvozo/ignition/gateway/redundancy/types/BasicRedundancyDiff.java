package com.garvozo.ignition.gateway.redundancy.types;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * A basic (and mutable) implementation of {@link RedundancyDiff}.
 */
public class BasicRedundancyDiff implements RedundancyDiff {

    /**
     * The list is mutable and is handed out directly by getChangeOps, so edits made through the
     * getter change this diff.
     */
    final List<RedundancyChangeOp> changeOps = new ArrayList<>();
    final String manifestDigest;

    /**
     * Creates a new instance of {@link com.garvozo.ignition.gateway.redundancy.types.BasicRedundancyDiff} with
     * the specified manifest digest.
     *
     * @param manifestDigest a digest representing the manifest for which the changes apply
     */
    public BasicRedundancyDiff(final String manifestDigest) {
        this.manifestDigest = manifestDigest;
    }

    /**
     * Creates a new instance of {@link BasicRedundancyDiff} with the specified change operations and
     * manifest digest.
     *
     * @param changeOps the change operations
     * @param manifestDigest a digest representing the manifest for which the changes apply
     */
    public BasicRedundancyDiff(final List<RedundancyChangeOp> changeOps, final String manifestDigest) {
        // The given ops are copied into this diff's own list, so later changes to the argument do
        // not affect it. A null list throws NullPointerException.
        this.changeOps.addAll(changeOps);
        this.manifestDigest = manifestDigest;
    }

    /**
     * Adds a new change operation to the change set.
     *
     * @param changeOp the operation to add
     */
    public void addChangeOp(RedundancyChangeOp changeOp) {
        changeOps.add(changeOp);
    }

    @NonNull
    @Override
    public String getManifestDigest() {
        return manifestDigest;
    }

    @NonNull
    @Override
    public List<RedundancyChangeOp> getChangeOps() {
        // Returns the internal list, not a copy.
        return changeOps;
    }

    @Override
    public String toString() {
        return "BasicRedundancyDiff{" +
            "changeOps=" + changeOps +
            ", manifestDigest='" + manifestDigest + '\'' +
            '}';
    }
}
