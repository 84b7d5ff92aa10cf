package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.Optional;
import java.util.function.Function;

/**
 * A reference from some resource of type {@link #getSourceResource()}
 * to some resource of type {@link #getTargetResource()}.
 * <p>
 * Resource references must provide a way to update themselves
 * so that they continue to reference the target resource after
 * it is renamed.
 * <p>
 * Deprecated for removal, do not use.
 */
@Deprecated(since = "8.3.2", forRemoval = true)
public interface Reference {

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
     * @return a ChangeOperation
     */
    Optional<ChangeOperation> updateReference(ResourcePath newTargetReference);

    /**
     * Fluent alternative to creating an anonymous subclass.
     */
    static Reference create(
        ResourcePath sourceResource,
        String sourceProperty,
        ResourcePath targetResource,
        Function<ResourcePath, ChangeOperation> updateFunction
    ) {
        // Every call to updateReference runs updateFunction again and wraps its result in
        // Optional.of. That result must be non-null, or Optional.of throws NullPointerException,
        // so this Reference never returns an empty Optional.
        return new Reference() {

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
            public Optional<ChangeOperation> updateReference(ResourcePath newTargetReference) {
                return Optional.of(updateFunction.apply(newTargetReference));
            }
        };
    }
}
