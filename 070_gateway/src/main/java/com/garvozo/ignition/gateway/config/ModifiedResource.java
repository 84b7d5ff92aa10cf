package com.garvozo.ignition.gateway.config;

import java.util.Objects;

/**
 * A {@code ModifiedResource} represents both the old
 * and updated state of the resource that was upgraded.
 *
 * @param oldResource the original DecodedResource prior to being upgraded
 * @param newResource the new DecodedResource after it has been upgraded
 */
public record ModifiedResource<R>(DecodedResource<R> oldResource, DecodedResource<R> newResource) {

    /**
     * Reports the post-upgrade name. Use isRename to tell whether it differs from the old one.
     */
    public String name() {
        return newResource().name();
    }

    /**
     * Compares names with Objects.equals, so two null names count as no rename.
     */
    public boolean isRename() {
        return !Objects.equals(
            oldResource().name(),
            newResource().name()
        );
    }
}
