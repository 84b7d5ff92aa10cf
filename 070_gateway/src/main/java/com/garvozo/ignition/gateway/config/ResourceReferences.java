/*
 * Applies several references held in one source resource to a single shared decoded copy, so each
 * update builds on the previous one. updateReferences runs them all and yields one modify
 * operation. Iterating instead exposes each as a legacy Reference whose update applies only that
 * one reference. Both paths replace the shared copy, so their effects accumulate across calls.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

/**
 * A collection of {@link ResourceReference}s.
 *
 * @see ResourceReferenceDelegate#resourceReferencesSupported()
 */
public class ResourceReferences<R> implements References {

    private final List<ResourceReference<R>> references;

    /**
     * Not final: each update replaces it with the returned resource.
     */
    private DecodedResource<R> decodedResource;

    public ResourceReferences(List<ResourceReference<R>> references, DecodedResource<R> decodedResource) {
        // Copied, so later changes to the caller's list are not seen; List.copyOf also rejects
        // null elements.
        this.references = List.copyOf(Objects.requireNonNull(references, "references cannot be null"));
        this.decodedResource = Objects.requireNonNull(decodedResource, "decodedResource cannot be null");
    }

    /**
     * Update all references contained in this list.
     *
     * @param newTargetReference the new target reference
     * @return a single ChangeOperation containing the updated decodedResource
     */
    @Override
    public List<ChangeOperation> updateReferences(ResourcePath newTargetReference) {
        // Taken before any update, so the operation carries the signature of the resource as it
        // was when this call began.
        ResourceSignature resourceSignature = ResourceUtil.getTrueSignature(decodedResource.resource());
        for (ResourceReference<R> reference : references) {
            decodedResource = reference.updateReference(newTargetReference, decodedResource);
        }

        ChangeOperation changeOperation = ChangeOperation.newModifyOp(decodedResource.resource(), resourceSignature);
        return Collections.singletonList(changeOperation);
    }

    @Override
    public @NonNull Iterator<Reference> iterator() {
        Iterator<ResourceReference<R>> it = references.iterator();

        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Reference next() {
                ResourceReference<R> next = it.next();

                return Reference.create(
                    next.getSourceResource(),
                    next.getSourceProperty(),
                    next.getTargetResource(),
                    newTargetReference -> {
                        // Get references from most up to date DecodedResource
                        ResourceSignature resourceSignature = ResourceUtil.getTrueSignature(decodedResource.resource());
                        // Starts from the latest shared copy, so after one Reference updates, the
                        // next one's operation holds both changes.
                        decodedResource = next.updateReference(newTargetReference, decodedResource);
                        return ChangeOperation.newModifyOp(decodedResource.resource(), resourceSignature);
                    }
                );
            }
        };
    }
}
