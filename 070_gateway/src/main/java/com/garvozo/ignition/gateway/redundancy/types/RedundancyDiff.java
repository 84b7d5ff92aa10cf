package com.garvozo.ignition.gateway.redundancy.types;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * A snapshot of changes for a manifest in {@link com.garvozo.ignition.gateway.redundancy.RedundancyManager},
 * detailing the transformations to reach the next manifest version.
 */
public interface RedundancyDiff {

    /**
     * A digest representing the manifest version for which the diff applies.
     *
     * @return a non-{@code null} string
     */
    @NonNull
    String getManifestDigest();

    /**
     * The operations to apply to reach the next manifest version.
     *
     * @return a non-{@code null} list
     */
    @NonNull
    List<RedundancyChangeOp> getChangeOps();
}
