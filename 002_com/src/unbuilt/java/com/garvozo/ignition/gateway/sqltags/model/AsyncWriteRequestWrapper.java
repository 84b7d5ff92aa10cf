package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.Quality;

/**
 * A quick wrapper to convert a 'normal' synchronous write request to an asynchronous write request
 * by storing the result value of it.
 *
 */
public class AsyncWriteRequestWrapper<T> implements AsyncWriteRequest<T> {

    /**
     * All calls for target and value go to the wrapped request. Only the result is stored here.
     */
    private WriteRequest<T> request;
    /**
     * The result stays OPERATION_INCOMPLETE until the writer reports one. A write that never
     * reports keeps this value.
     */
    private Quality result = CommonQualities.OPERATION_INCOMPLETE;

    public AsyncWriteRequestWrapper(WriteRequest<T> internal) {
        this.request = internal;
    }

    public T getTarget() {
        return request.getTarget();
    }

    public Object getValue() {
        return request.getValue();
    }

    public Quality getResult() {
        return result;
    }

    public void setSuccess() {
        this.result = CommonQualities.GOOD;
    }

    public void setResult(Quality result) {
        this.result = result;
    }
}
