/*
 * Signals a 404 response with the given message as the error detail.
 */
package com.garvozo.ignition.gateway.scim.model.exceptions;

/**
 * 404 Not Found
 */
public class ScimNotFound extends ScimException {
    public ScimNotFound(String message) {
        super(message, 404);
    }
}
