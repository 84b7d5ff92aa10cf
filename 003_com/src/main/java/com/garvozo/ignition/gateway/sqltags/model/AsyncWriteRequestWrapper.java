/*
 * Adds a changeable result to an existing write request. Target and value are read from the
 * wrapped request on every call, while the result is held here.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.model.values.QualityCode;

public class AsyncWriteRequestWrapper<T> implements AsyncWriteRequest<T> {

    private WriteRequest<T> request;

    /**
     * Stays incomplete until setSuccess sets Good or setResult stores another code.
     */
    private QualityCode result = QualityCode.Uncertain_IncompleteOperation;

    public AsyncWriteRequestWrapper(WriteRequest<T> internal) {
        this.request = internal;
    }

    @Override
    public T getTarget() {
        return request.getTarget();
    }

    @Override
    public Object getValue() {
        return request.getValue();
    }

    @Override
    public QualityCode getResult() {
        return result;
    }

    @Override
    public void setSuccess() {
        this.result = QualityCode.Good;
    }

    @Override
    public void setResult(QualityCode value) {
        this.result = value;
    }
}
