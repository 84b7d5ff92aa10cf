/*
 * Base for value sources whose emitted value changes over time. It stores the current DataValue,
 * the OPC UA data type and a repeat flag, and subclasses publish each newly computed value through
 * setValue. The repeat flag is fixed at construction and is true when the no-argument constructor
 * is used.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public abstract class AbstractChangingValueSource implements SimulatedValueSource {
    public static final boolean REPEAT_DEFAULT = true;
    long timeIntervalRateMillis;
    private final boolean repeat;
    /**
     * Starts as a DataValue built from a good status alone, so getValue returns an object before
     * any value has been generated.
     */
    private DataValue value = new DataValue(StatusCode.GOOD);
    /**
     * Stays null until setDataType is called; the random source checks it to decide what kind of
     * value to produce.
     */
    private OpcUaDataType dataType;

    public AbstractChangingValueSource() {
        this.repeat = REPEAT_DEFAULT;
    }

    public AbstractChangingValueSource(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    public DataValue getValue() {
        return this.value;
    }

    @Override
    public void setValue(DataValue value) {
        this.value = value;
    }

    @Override
    public OpcUaDataType getDataType() {
        return dataType;
    }

    @Override
    public void setDataType(OpcUaDataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public boolean isRepeating() {
        return repeat;
    }
}
