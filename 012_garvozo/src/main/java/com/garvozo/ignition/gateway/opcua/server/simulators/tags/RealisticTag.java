/*
 * Simulates a slowly drifting reading. It starts at a random point in [min, max). Once more than
 * rate milliseconds of wall-clock time have passed, it moves by a random step in a random
 * direction, clamped to that range. getValue coerces the current value to the configured data type
 * under the same lock that tick uses.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.tags.DriverTag;

import java.util.Random;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class RealisticTag implements DriverTag, Animatable {

    private final Random random = new Random();

    private volatile long lastUpdate;
    private final Object valueLock = new Object();
    private double value;

    private final String address;

    private final OpcUaDataType dataType;

    private final int rate;

    private final int min;
    private final int max;

    public RealisticTag(String address, OpcUaDataType dataType, int rate, int min, int max) {
        this.address = address;
        this.dataType = dataType;
        this.rate = rate;
        this.min = min;
        this.max = max;

        value = min + random.nextDouble() * (max - min);
        // Setting this to the current time makes the first step wait a full rate interval.
        lastUpdate = System.currentTimeMillis();
    }

    @Override
    public void tick(long timeElapsed) {
        long now = System.currentTimeMillis();

        if (now - lastUpdate > rate) {
            // The step is up to 10% of the span: with min 0 and max 50, delta lies in [0, 5).
            double delta = (max - min) * 0.1 * random.nextDouble();
            boolean increase = random.nextBoolean();

            synchronized (valueLock) {
                if (increase) {
                    value += delta;
                    // Clamping on each step keeps value within [min, max], however many steps go
                    // the same way.
                    value = Math.min(value, max);
                } else {
                    value -= delta;
                    value = Math.max(value, min);
                }
            }
            lastUpdate = now;
        }
    }

    @Override
    public DataValue getValue() {
        synchronized (valueLock) {

            Object o = TypeUtilities.coerce(value, dataType.getBackingClass());

            return new DataValue(new Variant(o));
        }
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public OpcUaDataType getDataType() {
        return dataType;
    }

}
