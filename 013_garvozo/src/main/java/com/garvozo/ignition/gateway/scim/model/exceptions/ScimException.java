/*
 * Base of the SCIM error exceptions. Each constructor builds the Error body from the detail
 * message and HTTP status, and each subclass fixes the status. Handlers read the body with
 * getError and any extra headers queued with addResponseHeader.
 */
package com.garvozo.ignition.gateway.scim.model.exceptions;

import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.gateway.scim.model.Error;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class ScimException extends Exception {
    protected final Error error;
    /**
     * Stays null until the first header is added, so getResponseHeaders returns an empty Optional
     * when none were added.
     */
    protected List<StringPair> responseHeaders;

    protected ScimException(String detail, int httpCode) {
        super(detail);
        error = new Error().setDetail(detail).setStatus(httpCode);
    }

    protected ScimException(String detail, int httpCode, Throwable cause) {
        super(detail, cause);
        error = new Error().setDetail(detail).setStatus(httpCode);
    }

    /**
     * This variant records a keyword but takes no cause.
     */
    protected ScimException(String detail, int httpCode, String scimType) {
        super(detail);
        error = new Error().setDetail(detail).setStatus(httpCode).setScimType(scimType);
    }

    public Error getError() {
        return error;
    }

    public void addResponseHeader(String name, String value) {
        if (responseHeaders == null) {
            responseHeaders = new ArrayList<>();
        }
        responseHeaders.add(new StringPair(name, value));
    }

    public Optional<List<StringPair>> getResponseHeaders() {
        return Optional.ofNullable(responseHeaders);
    }
}
