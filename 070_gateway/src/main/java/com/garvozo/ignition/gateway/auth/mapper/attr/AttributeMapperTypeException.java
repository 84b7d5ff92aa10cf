package com.garvozo.ignition.gateway.auth.mapper.attr;

/**
 * Represents a failure encountered when attempting to {@link AttributeMapperType#create(AttributeMapperContext) create} an {@link AttributeMapper}.
 *
 * @see AttributeMapperType#create(AttributeMapperContext)
 */
public class AttributeMapperTypeException extends Exception {

    /**
     * Only the constructor with a cause exists, so this exception always wraps the underlying
     * failure.
     */
    public AttributeMapperTypeException(String message, Throwable cause) {
        super(message, cause);
    }

}
