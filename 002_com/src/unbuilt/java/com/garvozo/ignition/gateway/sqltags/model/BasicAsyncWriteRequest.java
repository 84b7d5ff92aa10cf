/*
 * Mutable asynchronous write request. Target and value come from the two-argument constructor or
 * from the setters. The result starts as OPERATION_INCOMPLETE until setSuccess or setResult
 * replaces it.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.Quality;

public class BasicAsyncWriteRequest<T> implements AsyncWriteRequest<T>  {

    private Object writeValue;
    private Quality result = CommonQualities.OPERATION_INCOMPLETE;
    private T target;

    /**
     * Leaves target and value null until setTarget and setValue are called.
     */
    public BasicAsyncWriteRequest() {
    }

    public BasicAsyncWriteRequest(T target, Object value) {
        this.target = target;
        this.writeValue = value;
    }

    public Object getValue() {
        return writeValue;
    }

    public void setValue(Object value) {
        this.writeValue = value;
    }

    /**
     * Same effect as setResult with CommonQualities.GOOD.
     */
    public void setSuccess() {
        this.result = CommonQualities.GOOD;
    }

    public Quality getResult() {
        return result;
    }

    public void setResult(Quality result) {
        this.result = result;
    }

    public void setTarget(T target) {
        this.target = target;
    }

    public T getTarget() {
        return target;
    }
}
