/*
 * Wraps an error described by proto data as a checked exception, keeping the remote class name and
 * error code and taking its stack trace from converted proto entries.
 */
package com.garvozo.ignition.common.rpc.proto;

import com.garvozo.ignition.common.IExceptionFacade;

import java.util.List;

public final class ProtoWrappedException extends Exception implements IExceptionFacade {

    private final String exceptionClassName;
    private final int errorCode;

    public ProtoWrappedException(
            String exceptionClassName,
            String message,
            List<com.garvozo.ignition.common.rpc.proto.gen.Error.StackTrace> protoStacktrace,
            int errorCode) {
        super(message);
        this.exceptionClassName = exceptionClassName;
        this.errorCode = errorCode;
        setStackTrace(BuiltinAdapters.toStackTraceElements(protoStacktrace));
    }

    /**
     * Returns without capturing the local call stack, so only the trace set from the proto entries
     * in the constructor is kept.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getOriginalClassname() {
        return exceptionClassName;
    }

    @Override
    public boolean originalTypeOverridesToString() {
        return false;
    }
}
