package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * The inner workings of a simulated node, this object defines the interface that a node will use to do it's core node
 * behavior interactions.
 */
public interface SimulatedValueSource {

    /**
     * Values that this source manages can be written to if they take a value in a program
     *
     * @return true if the node containing this source is writeable by the client
     */
    default boolean isWritable() {
        return false;
    }

    /**
     * For values that have value sources that their values can change over time, this is the basic contract to update
     * the values.
     *
     * @param elapsedTime           time elapsed since the program started
     * @param timeSliceBaseRateMill the base timeslice tick, multiples of this number represent a repetition of the base pulse
     */
    default void generateValue(long elapsedTime, long timeSliceBaseRateMill) {
    }

    DataValue getValue();

    void setValue(DataValue value);

    OpcUaDataType getDataType();

    void setDataType(OpcUaDataType dataType);

    /**
     * By default a source does not repeat; the changing sources get their flag from their
     * arguments, which default to true.
     */
    default boolean isRepeating() {
        return false;
    }
}
