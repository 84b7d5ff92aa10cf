package com.garvozo.ignition.gateway.sqltags.model;

/**
 * An implementation of the write request interface, used as a definer of an actual write operation to happen.
 *
 */
public class BasicWriteRequest<T> implements WriteRequest<T> {

    /**
     * Immutable: the target and value are fixed when the request is constructed.
     */
    private Object value;
    private T path;

    /**
     * Constructs a write request with the given values
     * @param target the target path to write
     * @param value the value to write
     */
    public BasicWriteRequest(T target, Object value) {
        // The target is stored as given, with no null check.
        this.path = target;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public T getTarget() {
        return path;
    }
}
