/*
 * Checked exception that carries an integer error code beside the usual message and cause; each of
 * the four constructors stores the code, and getErrorCode returns it unchanged.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

public class GatewayFunctionException extends Exception {
    int errorCode;

    /**
     * No message or cause is set here, so getMessage returns null for exceptions built this way.
     */
    public GatewayFunctionException(int errorCode) {
        this.errorCode = errorCode;
    }

    public GatewayFunctionException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public GatewayFunctionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public GatewayFunctionException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
