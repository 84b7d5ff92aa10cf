package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * A value that a simulated node reads, writes and regenerates over time.
 */
public interface SimulatedValueSource {

    /**
     * Whether the value source accepts writes; false by default
     */
    default boolean isWritable() {
        return false;
    }

    /**
     * Generate a value based on elapsed time or do nothing if not supported
     * @param elapsedTime
     * @param timeSliceBaseRateMillis
     */
    default void generateValue(long elapsedTime, long timeSliceBaseRateMillis) {}

    /**
     * Get the current value of the value source
     * @return Current value of the value source
     */
    DataValue getValue();

    /**
     * Set the current value of the value source
     * @param value
     */
    void setValue(DataValue value);
    
    public BuiltinDataType getDataType();

    public void setDataType(BuiltinDataType dataType);

    /**
     * We need to ask whether a given value source should repeat itself, so default to false,
     * and those that explicitly support looping will override
     * @return True if the value source should repeat itself, false otherwise
     */
    default boolean isRepeating() { return false; }
}
