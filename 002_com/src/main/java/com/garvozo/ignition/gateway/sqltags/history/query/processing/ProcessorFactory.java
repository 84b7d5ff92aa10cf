package com.garvozo.ignition.gateway.sqltags.history.query.processing;

/**
 * <p>
 * Interface that defines the upper method for factory agnosticism of processing.
 */
public interface ProcessorFactory {

    /**
     * returns an interpolation function that is valid until the given point in time
     * @param time the time to start interpolation from
     * @return the interpolation function that is valid from the start time to a configurable end time
     */
    public InterpolationFunction createInterpolationFunction(long time);

    /**
     * Creates an aggregation function to use for data windows
     * @param time the time to create the aggregation for
     * @return the aggregation function
     */
    public AggregationFunction createAggregationFunction(long time);
}
