/*
 * Signals a 403 response that carries the given message as its detail.
 */
package com.garvozo.ignition.gateway.scim.model.exceptions;

/**
 * 403 FORBIDDEN
 */
public class ScimForbidden extends ScimException {
    public ScimForbidden(String message) {
        super(message, 403);
    }
}
