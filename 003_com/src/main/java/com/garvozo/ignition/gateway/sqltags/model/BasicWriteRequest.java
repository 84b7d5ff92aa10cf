/*
 * A pair of write target and value, fixed after construction and without result tracking.
 * Serializing it also requires the target to be serializable.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import java.io.Serializable;

public class BasicWriteRequest<T> implements WriteRequest<T>, Serializable {

    private Object value;

    private T path;

    public BasicWriteRequest(T target, Object value) {
        this.path = target;
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public T getTarget() {
        return path;
    }
}
