/*
 * Simulates a sine wave. Each tick turns elapsed time into a phase within the period and stores
 * sin(phase) * amplitude + shift, which getValue reports as a Double.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.xopc.driver.api.tags.DriverTag;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class SineTag implements DriverTag, Animatable {

    private static final double TWO_PI = 2 * Math.PI;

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

    @Override
    public void tick(long timeElapsed) {
        // This equals (timeElapsed % period) / period; a zero period throws ArithmeticException.
        double position = ((100.0 / period) * (timeElapsed % period)) / 100.0;

        double angle = position * TWO_PI;

        // Period 4000 and elapsed 1000 give position 0.25 and angle pi/2, so value is amplitude +
        // shift. The output stays within shift plus or minus amplitude.
        value = (Math.sin(angle) * amplitude) + shift;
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
