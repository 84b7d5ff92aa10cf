package com.garvozo.ignition.gateway.auth.mapper.attr;

import java.util.Objects;
import java.util.Optional;

/**
 * Represents a factory used to create {@link AttributeMapper}s from their definitions.
 *
 * @param registry all mapper types registered within the system
 */
public record AttributeMapperFactory(AttributeMapperRegistry registry) {

    /**
     * Constructs an instance of {@code AttributeMapperFactory}, assigning the given attribute mapper registry.
     *
     * @param registry all mapper types registered within the system
     * @.throws NullPointerException if {@code registry} is {@code null}
     */
    public AttributeMapperFactory(AttributeMapperRegistry registry) {
        // The record constructor is written out so that a null registry fails here instead of on
        // the first create call.
        this.registry = Objects.requireNonNull(registry, "registry cannot be null");
    }

    /**
     * Creates an {@code AttributeMapper} from its definition as represented by the given context.
     *
     * @param context the context for an attribute mapper
     * @param <T>     the generic type of Java object to be produced by the attribute mapper
     * @return the created attribute mapper
     * @throws AttributeMapperFactoryException if an error occurs while creating the attribute mapper
     */
    public <T> AttributeMapper<T> create(AttributeMapperContext<T> context) throws AttributeMapperFactoryException {
        // The type id comes from the stored configuration. An id that no registered type knows is
        // reported as its own failure, separate from a failure inside the type.
        var id = context.config().getType();

        var optType = registry.get(id);

        if (optType.isEmpty()) {
            throw new AttributeMapperFactoryException("Attribute mapper type '%s' does not exist".formatted(id));
        }

        var type = optType.get();

        // Any exception from the type, checked or runtime, is wrapped with the id so callers
        // handle a single exception type.
        try {
            return type.create(context);
        } catch (Exception e) {
            throw new AttributeMapperFactoryException("Unable to create attribute mapper of type '%s'".formatted(id), e);
        }
    }

}
