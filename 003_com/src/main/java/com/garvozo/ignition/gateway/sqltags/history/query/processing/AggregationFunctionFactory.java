package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.sqltags.history.Aggregate;

/**
 * Creates {@link AggregationFunction} instances for a given {@link Aggregate}
 */
public interface AggregationFunctionFactory {
    /**
     * Creates an {@link AggregationFunction} for the given aggregate.
     * 
     * @param aggregate The {@link Aggregate} that depicts the aggregate.
     * @return An {@link AggregationFunction} that can process an aggregate query.
     */
    public AggregationFunction create(Aggregate aggregate);
}
