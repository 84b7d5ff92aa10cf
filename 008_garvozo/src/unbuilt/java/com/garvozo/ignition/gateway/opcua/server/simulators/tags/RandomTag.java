/*
 * Simulates a tag whose value jumps to a fresh random number in [0, 100) at most once per rate
 * milliseconds. tick ignores its argument and throttles against the wall clock. getValue converts
 * the stored double to the tag's data type under the same lock.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.tags.DriverTag;

import java.util.Random;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class RandomTag implements DriverTag, Animatable {

    private final Random random = new Random();

    /**
     * Starts at 0, so the first tick always generates a value.
     */
    private volatile long lastUpdate;

    private final Object valueLock = new Object();
    private double value;

    private final String address;
    private final BuiltinDataType dataType;

    private final int rate;

    public RandomTag(String address, BuiltinDataType dataType, int rate) {
        this.address = address;
        this.dataType = dataType;
        this.rate = rate;
    }

    public void tick(long timeElapsed) {
        long now = System.currentTimeMillis();
        // Updates only when strictly more than rate milliseconds have passed since the last
        // update.
        if ((now - lastUpdate) > rate) {
            synchronized (valueLock) {
                value = (double) random.nextDouble() * 100.0;
            }
            // Written outside the lock; being volatile keeps it visible to the next tick.
            lastUpdate = now;
        }
    }

    public DataValue getValue() {
        synchronized (valueLock) {
            Object o;
            switch (dataType) {
                case Boolean:
                    // Boolean tags take the truncated value's parity; for example, 37.9 becomes
                    // 37, which gives false.
                    o = ((int)value % 2) == 0;
                    break;
                default:
                    o = TypeUtilities.coerce(value, dataType.getBackingClass());
            }

            try {
                return new DataValue(new Variant(o));
            } catch (Throwable e) {
                return new DataValue(StatusCode.BAD);
            }
        }
    }

    public String getAddress() {
        return address;
    }

    public BuiltinDataType getDataType() {
        return dataType;
    }
}
