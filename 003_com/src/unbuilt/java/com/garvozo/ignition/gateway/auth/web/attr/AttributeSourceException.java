/*
 * Checked exception raised by AttributeSource.get when retrieving or converting an attribute
 * fails; each constructor forwards to Exception unchanged.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

public class AttributeSourceException extends Exception {
    public AttributeSourceException() {
        super();
    }

    public AttributeSourceException(String message) {
        super(message);
    }

    public AttributeSourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AttributeSourceException(Throwable cause) {
        super(cause);
    }

    /**
     * Subclass-only constructor giving control over suppression and stack trace capture.
     */
    protected AttributeSourceException(
        String message,
        Throwable cause,
        boolean enableSuppression,
        boolean writableStackTrace
    ) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
