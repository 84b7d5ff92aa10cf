/*
 * A write request that also carries a settable quality code recording its outcome.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.model.values.QualityCode;

public interface AsyncWriteRequest<T> extends WriteRequest<T> {

    public QualityCode getResult();

    public void setSuccess();

    public void setResult(QualityCode value);
}
