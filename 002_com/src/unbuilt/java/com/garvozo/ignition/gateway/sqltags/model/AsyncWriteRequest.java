/*
 * A write request that also carries a Quality result, recorded by setSuccess or setResult and read
 * through getResult.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.model.values.Quality;

public interface AsyncWriteRequest<T> extends WriteRequest<T> {

    public Quality getResult();
    public void setSuccess();
    public void setResult(Quality result);
}
