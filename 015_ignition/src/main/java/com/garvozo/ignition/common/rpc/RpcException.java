/*
 * Checked RPC failure that carries an integer error code alongside its message and, optionally, a
 * cause.
 */
package com.garvozo.ignition.common.rpc;

import org.jspecify.annotations.Nullable;

/**
 * RPC error carrying an error code.
 */
public class RpcException extends Exception {

    /**
     * Set once by either constructor. Its meaning is not interpreted here; callers read it back
     * through getErrorCode.
     */
    private final int errorCode;

    public RpcException(String errorMessage, @Nullable Throwable cause, int errorCode) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
    }

    public RpcException(String errorMessage, int errorCode) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }
}
