/*
 * Signals a 500 response; the second constructor also keeps the underlying cause in the exception
 * chain.
 */
package com.garvozo.ignition.gateway.scim.model.exceptions;

/**
 * 500 Internal Server Error
 */
public class ScimInternalServerError extends ScimException {
    public ScimInternalServerError(String message) {
        super(message, 500);
    }

    public ScimInternalServerError(String message, Throwable cause) {
        super(message, 500, cause);
    }
}
