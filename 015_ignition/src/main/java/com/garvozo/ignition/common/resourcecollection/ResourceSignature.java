package com.garvozo.ignition.common.resourcecollection;

import com.google.common.base.MoreObjects;
import com.garvozo.ignition.common.ImmutableBytes;

import org.jspecify.annotations.NonNull;

/**
 * Logically combines a ResourceId and the signature of the data of a resource.
 * A ResourceSignature may occur in a {@link ResourceCollectionDiff} to describe the creation or
 * deletion of a resource.
 */
public record ResourceSignature(@NonNull ResourceId resourceId, @NonNull ImmutableBytes signature) {

    @Override
    public String toString() {
        // The signature is shown as hex so that log output can be compared byte for byte.
        return MoreObjects.toStringHelper(this)
                .add("resourceId", this.resourceId)
                .add("signature", this.signature.getAsHexString())
                .toString();
    }
}
