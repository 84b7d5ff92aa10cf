/*
 * Produces a sine wave over a fixed period, oscillating between shift - amplitude and shift +
 * amplitude. tick maps the elapsed time to an angle and stores the result, and getValue wraps it
 * as a Double.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.xopc.driver.api.tags.DriverTag;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class SineTag implements DriverTag, Animatable {

    private static final double TWO_PI = 2.0 * Math.PI;

    private volatile double value;
    private final String address;
    private final long period;
    private final double amplitude;
    private final double shift;

    public SineTag(String address, long period, double amplitude, double shift) {
        this.address = address;
        this.period = period;
        this.amplitude = amplitude;
        this.shift = shift;
    }

    public void tick(long timeElapsed) {
        // Fraction of the current period in [0, 1); period must be nonzero, or the remainder
        // throws ArithmeticException.
        double position = (100.0 / period) * (timeElapsed % period) / 100.0;
        double angle = position * TWO_PI;
        // With period 4000 and elapsed 1000, the position is 0.25 and the angle is pi/2, so the
        // value is amplitude + shift.
        value = Math.sin(angle) * amplitude + shift;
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
