package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.function.BiFunction;

/**
 * A reference from some resource of type {@link #getSourceResource()}
 * to some resource of type {@link #getTargetResource()}.
 * <p>
 * Resource references must provide a way to update themselves
 * so that they continue to reference the target resource after
 * it is renamed.
 */
public interface ResourceReference<R> {

    /**
     * @return the source resource containing the reference
     */
    ResourcePath getSourceResource();

    /**
     * @return the source property representing this reference
     */
    String getSourceProperty();

    /**
     * @return the target resource being referenced
     */
    ResourcePath getTargetResource();

    /**
     * Update this reference so that it references the new
     * {@code newTargetReference}.
     *
     * @param newTargetReference the new target reference
     * @param decodedResource the current DecodedResource
     * @return a new DecodedResource containing the updated reference
     */
    DecodedResource<R> updateReference(ResourcePath newTargetReference, DecodedResource<R> decodedResource);

    /**
     * Fluent alternative to creating an anonymous subclass.
     */
    static <R> ResourceReference<R> create(
        ResourcePath sourceResource,
        String sourceProperty,
        ResourcePath targetResource,
        BiFunction<ResourcePath, DecodedResource<R>, DecodedResource<R>> updateFunction) {

        // Each call to updateReference runs updateFunction on the resource passed in and returns
        // its result as the new DecodedResource.
        return new ResourceReference<R>() {

            @Override
            public ResourcePath getSourceResource() {
                return sourceResource;
            }

            @Override
            public String getSourceProperty() {
                return sourceProperty;
            }

            @Override
            public ResourcePath getTargetResource() {
                return targetResource;
            }

            @Override
            public DecodedResource<R> updateReference(ResourcePath newTargetReference, DecodedResource<R> decodedResource) {
                return updateFunction.apply(newTargetReference, decodedResource);
            }
        };
    }
}
