/*
 * Checked exception that attribute sources throw when a lookup fails, with or without an
 * underlying cause.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

public class AttributeSourceException extends Exception {

    public AttributeSourceException(String message) {
        super(message);
    }

    public AttributeSourceException(String message, Throwable cause) {
        super(message, cause);
    }

}
