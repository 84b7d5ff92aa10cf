package com.garvozo.ignition.gateway.auth.mapper.attr;

/**
 * Represents a failure encountered when attempting to {@link AttributeMapperFactory#create(AttributeMapperContext) create} an {@link AttributeMapper}.
 */
public class AttributeMapperFactoryException extends Exception {

    /**
     * Carries either an unknown type id, which has no cause, or a wrapped failure from
     * AttributeMapperType.create.
     */
    public AttributeMapperFactoryException(String message) {
        super(message);
    }

    public AttributeMapperFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

}
