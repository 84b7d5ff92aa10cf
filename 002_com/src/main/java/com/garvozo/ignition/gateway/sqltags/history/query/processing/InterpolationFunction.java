package com.garvozo.ignition.gateway.sqltags.history.query.processing;

/**
 * <p>
 * An interface that implements interpolation of a time value point over two other values of the same type.
 */
public interface InterpolationFunction {

    /**
     * Retrieves the valid until time
     * @return the time until which values in this function are valid
     */
    public long validUntil();

    /**
     * Calculates the value for the given time value point between the start and end value
     * @param startValue the value before the target value in time
     * @param endValue the value after the target value in time
     * @param time the target time to interpolate to
     * @return the value for the given time, interpolated between the values
     */
    public Object calculate(Object startValue, Object endValue, long time);
}
