/*
 * Checked exception thrown by AttributeMapper.map when a mapping fails. It has the standard
 * Exception constructors for a message, a cause or both, and a protected one for subclasses that
 * controls suppression and stack traces.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr;

public class AttributeMapperException extends Exception {

    public AttributeMapperException() {
    }

    public AttributeMapperException(String message) {
        super(message);
    }

    public AttributeMapperException(String message, Throwable cause) {
        super(message, cause);
    }

    public AttributeMapperException(Throwable cause) {
        super(cause);
    }

    protected AttributeMapperException(
        String message,
        Throwable cause,
        boolean enableSuppression,
        boolean writableStackTrace
    ) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
