package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.ImmutableBytes;

/**
 * An object that represents the signature/digest of a single redundancy entry (resource),
 * as collected in a {@link RedundancySnapshot}.
 *
 * @param id     a unique identifier
 * @param digest a reference to the current digest
 */
public record RedundancySignature(Comparable<?> id, ImmutableBytes digest) {
    /**
     * Shows the digest as hex instead of raw bytes. A null digest makes this throw
     * NullPointerException.
     */
    @Override
    public String toString() {
        return "RedundancySignature{" +
            "id=" + id +
            ", digest='" + digest.getAsHexString() + '\'' +
            '}';
    }
}
