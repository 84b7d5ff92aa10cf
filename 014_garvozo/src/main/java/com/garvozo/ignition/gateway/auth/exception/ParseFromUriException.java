/*
 * Checked exception carrying an optional message and cause, offering the usual Exception
 * constructors plus the protected one that controls suppression and stack-trace capture.
 */
package com.garvozo.ignition.gateway.auth.exception;

public class ParseFromUriException extends Exception {
    public ParseFromUriException() {
    }

    public ParseFromUriException(String message) {
        super(message);
    }

    public ParseFromUriException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParseFromUriException(Throwable cause) {
        super(cause);
    }

    protected ParseFromUriException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
