package com.garvozo.ignition.common.util;

import java.util.List;

/**
 * An interface for objects that perform an aggregation task on a set of data
 */
public interface AggregationSet<T,K,R> {

    /**
     * Groups values of type T under key K. Results are of type R.
     */
    K getKey();

    List<T> getValues();

    void setResults(List<R> results);

    void setErrorResult(R result);
}
