/*
 * Simulates a sawtooth tag. Each tick maps elapsed time to a fraction of the period, scales it by
 * the min-to-max span and by amplitude, then adds shift. getValue reports the latest result as a
 * Double.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.xopc.driver.api.tags.DriverTag;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class RampTag implements DriverTag, Animatable {

    /**
     * Volatile so that a value written by tick is visible to getValue callers on other threads.
     */
    private volatile double value;

    private final String address;

    private final long period;

    private final double amplitude;

    private final double shift;

    private final double min;

    private final double max;

    public RampTag(String address, long period, double amplitude, double shift) {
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

    @Override
    public void tick(long timeElapsed) {
        // This works out to (timeElapsed % period) / period, which is in [0, 1) for non-negative
        // time. For example, period 1000 and elapsed 2500 give 0.5; with the default 0 to 100
        // range, amplitude 2 and shift 10, that makes 50 * 2 + 10 = 110. A zero period makes the
        // long modulo throw ArithmeticException.
        double position = ((100.0 / period) * (timeElapsed % period)) / 100.0;

        double height = position * (max - min);

        value = (height * amplitude) + shift;
    }

    @Override
    public DataValue getValue() {
        return new DataValue(new Variant(value));
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public OpcUaDataType getDataType() {
        return OpcUaDataType.Double;
    }

}
