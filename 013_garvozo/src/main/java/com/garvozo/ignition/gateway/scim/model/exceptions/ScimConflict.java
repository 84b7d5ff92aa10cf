/*
 * Signals a 409 conflict; its only constructor requires a SCIM error keyword for the error body.
 */
package com.garvozo.ignition.gateway.scim.model.exceptions;

/**
 * 409 Conflict
 */
public class ScimConflict extends ScimException {
    public ScimConflict(String message, String scimType) {
        super(message, 409, scimType);
    }
}
