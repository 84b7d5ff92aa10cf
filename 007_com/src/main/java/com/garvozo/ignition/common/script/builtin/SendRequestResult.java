/*
 * Carries the outcome of one operation, keyed by its UUID, as a result object or an exception,
 * each stored as passed and read back through plain getters.
 */
package com.garvozo.ignition.common.script.builtin;

import java.io.Serializable;
import java.util.UUID;

public class SendRequestResult implements Serializable {
    private static final long serialVersionUID = 1L;
    Exception e;
    Object result;
    UUID opId;

    public SendRequestResult(UUID opId, Object result, Exception err) {
        this.opId = opId;
        this.result = result;
        this.e = err;
    }

    public UUID getOpId() {
        return this.opId;
    }

    public Object getResult() {
        return this.result;
    }

    public Exception getException() {
        return this.e;
    }
}
