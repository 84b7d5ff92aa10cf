/*
 * Wraps a non-empty, unmodifiable collection of references and retargets all of them at once.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;

public record ImmutableReferences(Collection<Reference> references) implements References {

    public ImmutableReferences(Collection<Reference> references) {
        // Null or empty input is rejected; List.copyOf also throws NullPointerException on a null
        // element and copies, so later changes to the caller's collection do not show here.
        if (references == null || references.isEmpty()) {
            throw new IllegalArgumentException("references must not be empty");
        }
        this.references = List.copyOf(references);
    }

    @Override
    public @NonNull Iterator<Reference> iterator() {
        return references.iterator();
    }

    @Override
    public List<ChangeOperation> updateReferences(ResourcePath newTargetReference) {
        // References that produce no change operation are dropped, so the list may be shorter than
        // the references.
        return references.stream()
            .map(reference -> reference.updateReference(newTargetReference))
            .flatMap(Optional::stream)
            .toList();
    }
}
