/*
 * Produces a sawtooth value that climbs linearly through each period and drops back at its start.
 * tick derives the value from the elapsed time, and getValue wraps the latest result as a Double.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.xopc.driver.api.tags.DriverTag;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class RampTag implements DriverTag, Animatable {

    /**
     * Volatile so a thread calling getValue sees the most recent tick result without locking.
     */
    private volatile double value;
    private final String address;
    private final long period;
    private final double amplitude;
    private final double shift;
    private final double min, max;

    public RampTag(String address, long period, double amplitude, double shift) {
        // Defaults the range to 0 to 100.
        this(address, period, amplitude, shift, 0.0, 100.0);
    }

    public RampTag(String address, long period, double amplitude, double shift, double min, double max) {
        this.address = address;
        this.period = period;
        this.amplitude = amplitude;
        this.shift = shift;
        this.min = min;
        this.max = max;
    }

    public void tick(long timeElapsed) {
        // Gives the fraction of the current period in [0, 1); the factors of 100 cancel. Period
        // must be nonzero, because the remainder by zero throws ArithmeticException. For example,
        // period 1000 and elapsed 2500 give 500/1000 = 0.5.
        double position = (100.0 / period) * (timeElapsed % period) / 100.0;
        // Only the width of the range is used; with the default range, 0.5 gives 50.
        double height = position * (max - min);
        // With amplitude 2 and shift 10, a height of 50 becomes 110.
        value = (height) * amplitude + shift;
    }

    public DataValue getValue() {
        return new DataValue(new Variant(value));
    }


    public String getAddress() {
        return address;
    }

    public BuiltinDataType getDataType() {
        return BuiltinDataType.Double;
    }
}
