/*
 * Checked exception thrown by WebAuthStrategy when building request or end-session URIs or parsing
 * responses fails; every constructor passes its arguments straight to the matching Exception
 * constructor.
 */
package com.garvozo.ignition.gateway.auth.web.strategy;

public class WebAuthStrategyException extends Exception {
    public WebAuthStrategyException() {
        super();
    }

    public WebAuthStrategyException(String message) {
        super(message);
    }

    public WebAuthStrategyException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebAuthStrategyException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected so only subclasses can disable suppression or stack trace writing.
     */
    protected WebAuthStrategyException(String message,
                                       Throwable cause,
                                       boolean enableSuppression,
                                       boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
