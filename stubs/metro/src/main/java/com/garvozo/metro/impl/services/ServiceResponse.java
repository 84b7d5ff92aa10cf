// Stands in for com.garvozo.metro.impl.services.ServiceResponse of the gateway network library.
package com.garvozo.metro.impl.services;

import java.io.Serializable;

/**
 * The answer to a service call: its result, or the error it failed with, and the version of the
 * service that answered.
 */
public class ServiceResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object result;
    private final Throwable error;
    private final Integer version;

    public ServiceResponse(Object result, Throwable error, Integer version) {
        this.result = result;
        this.error = error;
        this.version = version;
    }

    public boolean successful() {
        return error == null;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }

    public Integer getVersion() {
        return version;
    }
}
