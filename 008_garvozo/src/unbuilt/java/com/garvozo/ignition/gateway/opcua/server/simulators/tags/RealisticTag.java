/*
 * Simulates a tag that drifts randomly within [min, max], stepping up or down by at most a tenth
 * of the range once per rate milliseconds. tick throttles against the wall clock and ignores its
 * argument. getValue coerces the current double to the tag's data type, sharing one lock with the
 * update.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.tags.DriverTag;

import java.util.Random;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class RealisticTag implements DriverTag, Animatable {

    private final Random random = new Random();

    private volatile long lastUpdate;

    private final Object valueLock = new Object();
    private double value;

    private final String address;
    private final BuiltinDataType dataType;

    private final int rate;
    private final int min, max;

    public RealisticTag(String address, BuiltinDataType dataType, int rate, int min, int max) {
        this.address = address;
        this.dataType = dataType;
        this.rate = rate;
        this.min = min;
        this.max = max;
        // Starts in [0, max - min), not offset by min; the clamps in tick pull the value into
        // range from then on.
        value = random.nextDouble() * (max - min);
        // Seeding lastUpdate here makes the first step wait a full rate interval.
        lastUpdate = System.currentTimeMillis();
    }

    public void tick(long timeElapsed) {
        long now = System.currentTimeMillis();
        if ((now - lastUpdate) > rate) {
            // The step size and direction are drawn outside the lock; only the update itself is
            // guarded. With min 0 and max 100, each step is under 10.
            double delta = ((max - min) * 0.1) * random.nextDouble();
            boolean increase = random.nextBoolean();

            synchronized (valueLock) {
                if (increase) {
                    value += delta;
                    // Clamps only on the side the step moved toward.
                    value = Math.min(value, max);
                } else {
                    value -= delta;
                    value = Math.max(value, min);
                }
            }

            lastUpdate = now;
        }
    }

    public DataValue getValue() {
        synchronized (valueLock) {
            // Unlike RandomTag, this has no Boolean case and no fallback if building the Variant
            // fails.
            Object o = TypeUtilities.coerce(value, dataType.getBackingClass());
            return new DataValue(new Variant(o));
        }
    }

    public String getAddress() {
        return address;
    }

    public BuiltinDataType getDataType() {
        return dataType;
    }
}
