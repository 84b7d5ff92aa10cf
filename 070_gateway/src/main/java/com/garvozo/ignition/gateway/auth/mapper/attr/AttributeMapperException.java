package com.garvozo.ignition.gateway.auth.mapper.attr;

/**
 * Represents an error that occurred when
 * {@link AttributeMapper#map(com.garvozo.ignition.gateway.auth.web.attr.AttributeSource) mapping} an attribute.
 */
public class AttributeMapperException extends Exception {

    /**
     * Thrown by AttributeMapper.map when a value cannot be mapped. A missing value is an empty
     * Optional instead.
     */
    public AttributeMapperException(String message) {
        super(message);
    }

    public AttributeMapperException(String message, Throwable cause) {
        super(message, cause);
    }

}
