package com.garvozo.ignition.gateway.config;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Returning an empty Optional means valid; the resource argument may be null, so implementations
 * must handle it.
 */
@FunctionalInterface
public interface ResourceValidator<R> {

    /**
     * Validates the given resource.
     *
     * @param resource the resource to validate
     * @return an (optional) container of {@link ValidationErrors} if the resource is invalid
     */
    Optional<ValidationErrors> validate(@Nullable R resource);
}
