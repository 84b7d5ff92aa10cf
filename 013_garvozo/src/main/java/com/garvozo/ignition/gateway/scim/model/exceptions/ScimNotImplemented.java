/*
 * Signals a 501 response; GroupResource throws it when the profile lacks an edit capability.
 */
package com.garvozo.ignition.gateway.scim.model.exceptions;

/**
 * 501 Not Implemented
 */
public class ScimNotImplemented extends ScimException {
    public ScimNotImplemented(String message) {
        super(message, 501);
    }
}
