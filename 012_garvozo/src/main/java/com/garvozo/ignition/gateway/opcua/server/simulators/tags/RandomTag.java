/*
 * Produces a random value in [0, 100) at most once per rate milliseconds of wall-clock time,
 * ignoring the elapsed time passed to tick. getValue converts the current value to the configured
 * OPC UA data type and reports a Bad status if the Variant cannot be built.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.tags.DriverTag;

import java.util.Random;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class RandomTag implements DriverTag, Animatable {

    private final Random random = new Random();

    /**
     * Starts at 0, so the first tick draws a new value.
     */
    private volatile long lastUpdate;
    /**
     * Guards value between tick and getValue. lastUpdate is volatile instead and is written
     * outside the lock.
     */
    private final Object valueLock = new Object();
    private double value;

    private final String address;

    private final OpcUaDataType dataType;

    private final int rate;

    public RandomTag(String address, OpcUaDataType dataType, int rate) {
        this.address = address;
        this.dataType = dataType;
        this.rate = rate;
    }

    @Override
    public void tick(long timeElapsed) {
        long now = System.currentTimeMillis();

        if (now - lastUpdate > rate) {
            synchronized (valueLock) {
                value = (100 * random.nextDouble());
            }
            lastUpdate = now;
        }
    }

    @Override
    public DataValue getValue() {
        synchronized (valueLock) {

            Object o;

            switch (dataType) {
                case Boolean:
                    // The cast binds before %, so this tests the parity of the truncated value:
                    // 37.8 becomes 37, which is odd, so the result is false.
                    o = (int) value % 2 == 0;
                    break;

                default:
                    o = TypeUtilities.coerce(value, dataType.getBackingClass());
                    break;

            }

            try {
                return new DataValue(new Variant(o));
            } catch (Throwable e) {
                return new DataValue(StatusCode.BAD);
            }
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
