package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.List;

/**
 * A collection of {@link Reference}s.
 */
public interface References extends Iterable<Reference> {

    /**
     * Update all references contained in this list.
     *
     * @param newTargetReference the new target reference
     * @return a ChangeOperation for each updated reference
     */
    List<ChangeOperation> updateReferences(ResourcePath newTargetReference);

    /**
     * @return {@code true} if no references are contained in this list; {@code false} otherwise
     */
    default boolean isEmpty() {
        // Creates a fresh iterator just to test for a first element. ResourceReferences builds no
        // Reference to answer this.
        return !iterator().hasNext();
    }

}
