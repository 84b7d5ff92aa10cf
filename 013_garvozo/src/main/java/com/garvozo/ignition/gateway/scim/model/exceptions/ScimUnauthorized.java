/*
 * Signals a 401 response with the given message as the error detail.
 */
package com.garvozo.ignition.gateway.scim.model.exceptions;

/**
 * 401 Unauthorized
 */
public class ScimUnauthorized extends ScimException {
    public ScimUnauthorized(String message) {
        super(message, 401);
    }
}
