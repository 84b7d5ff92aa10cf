/*
 * Checked exception that create in AttributeMapperAdapter declares. It offers the four standard
 * Exception constructors plus the protected one that controls suppression and stack trace capture.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr;

public class AttributeMapperAdapterException extends Exception {

    public AttributeMapperAdapterException() {
    }

    public AttributeMapperAdapterException(String message) {
        super(message);
    }

    public AttributeMapperAdapterException(String message, Throwable cause) {
        super(message, cause);
    }

    public AttributeMapperAdapterException(Throwable cause) {
        super(cause);
    }

    /**
     * Subclasses can pass writableStackTrace as false to skip filling in the stack trace.
     */
    protected AttributeMapperAdapterException(
        String message,
        Throwable cause,
        boolean enableSuppression,
        boolean writableStackTrace
    ) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
