package com.garvozo.ignition.designer.concurrency;

import com.garvozo.ignition.common.ConcurrencySessionInfo;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The resources a designer session has open, for telling other designers of the same project
 * which resources are being edited elsewhere.
 */
public record ResourceSession(ConcurrencySessionInfo sessionInfo, Set<ResourcePath> resources) {

    public ResourceSession {
        // Copies into an insertion-ordered set and wraps it read-only, so later changes to the
        // caller's set are not seen and the given order is kept.
        resources = Collections.unmodifiableSet(new LinkedHashSet<>(resources));
    }

    public ResourceSession(ConcurrencySessionInfo sessionInfo, Collection<ResourcePath> resources) {
        // Duplicates in the collection collapse to one entry, placed where they first occur.
        this(sessionInfo, new LinkedHashSet<>(resources));
    }

    /**
     * @return the id of the designer session.
     */
    public String getId() {
        return sessionInfo.id();
    }
}
