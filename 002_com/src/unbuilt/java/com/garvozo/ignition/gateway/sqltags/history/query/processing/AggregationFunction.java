package com.garvozo.ignition.gateway.sqltags.history.query.processing;

/**
 * <p>
 * Interface that creates windows of data for aggregation.
 */
public interface AggregationFunction {

    /**
     * @return the time until which this function is valid
     */
    public long validUntil();

    /**
     * Builds a window for the interval from startTime to endTime. exitValue is the value carried
     * over from the window before it.
     */
    public DataWindow createWindow(long startTime, long endTime, Object exitValue);
}
