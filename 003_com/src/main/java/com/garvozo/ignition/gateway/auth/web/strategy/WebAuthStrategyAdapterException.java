/*
 * Checked exception thrown by strategy adapter operations such as create, parseState,
 * importProviderMetadata and onConfigChange; each constructor forwards its arguments unchanged to
 * the matching Exception constructor.
 */
package com.garvozo.ignition.gateway.auth.web.strategy;

public class WebAuthStrategyAdapterException extends Exception {
    public WebAuthStrategyAdapterException() {
        super();
    }

    public WebAuthStrategyAdapterException(String message) {
        super(message);
    }

    public WebAuthStrategyAdapterException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebAuthStrategyAdapterException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected so only subclasses can turn off suppressed exceptions or stack trace capture.
     */
    protected WebAuthStrategyAdapterException(String message,
                                              Throwable cause,
                                              boolean enableSuppression,
                                              boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
