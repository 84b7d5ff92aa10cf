/*
 * Signals a malformed client request. Each constructor passes status 400 to ScimException, along
 * with either a SCIM error keyword or a cause.
 */
package com.garvozo.ignition.gateway.scim.model.exceptions;

/**
 * 400 Bad Request
 */
public class ScimBadRequest extends ScimException {
    public ScimBadRequest(String message) {
        super(message, 400);
    }

    /**
     * The keyword ends up in the error body, for example mutability when GroupResource rejects an
     * id change.
     */
    public ScimBadRequest(String message, String scimType) {
        super(message, 400, scimType);
    }

    public ScimBadRequest(String message, Throwable cause) {
        super(message, 400, cause);
    }
}
