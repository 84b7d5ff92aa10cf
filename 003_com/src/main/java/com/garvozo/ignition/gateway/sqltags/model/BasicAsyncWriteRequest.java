/*
 * A self-contained write request that holds its own target, value and result, all settable. It can
 * be built empty and filled in later, or built in one step.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.model.values.QualityCode;

public class BasicAsyncWriteRequest<T> implements AsyncWriteRequest<T> {

    private Object writeValue;

    /**
     * Reads as an incomplete operation until setSuccess sets Good or setResult stores any other
     * code.
     */
    private QualityCode result = QualityCode.Uncertain_IncompleteOperation;

    private T target;

    /**
     * Target and value stay null until setTarget and setValue run.
     */
    public BasicAsyncWriteRequest() {
    }

    public BasicAsyncWriteRequest(T target, Object value) {
        this.target = target;
        this.writeValue = value;
    }

    @Override
    public Object getValue() {
        return writeValue;
    }

    public void setValue(Object value) {
        this.writeValue = value;
    }

    @Override
    public void setSuccess() {
        this.result = QualityCode.Good;
    }

    @Override
    public QualityCode getResult() {
        return result;
    }

    @Override
    public void setResult(QualityCode value) {
        this.result = value;
    }

    public void setTarget(T target) {
        this.target = target;
    }

    @Override
    public T getTarget() {
        return target;
    }
}
