/*
 * Holds the state shared by value sources whose value changes over time: the current DataValue,
 * the OPC UA data type and a repeat flag fixed at construction. Its getters and setters cover that
 * part of SimulatedValueSource, so subclasses only produce values in generateValue.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public abstract class AbstractChangingValueSource implements SimulatedValueSource {

    private final boolean repeat;
    /**
     * Starts as a DataValue with GOOD status and an empty variant until a subclass stores a value.
     */
    private DataValue value;
    /**
     * Has no initial value and stays null until setDataType is called.
     */
    private BuiltinDataType dataType;
    
    // All simulators have a time interval rate
    long timeIntervalRateMillis;
    
    /**
     * Repeat flag used by the no-argument constructor and by the subclasses' creators when no flag
     * is given.
     */
    public static final boolean REPEAT_DEFAULT = true;

    public AbstractChangingValueSource() {
        this.value = new DataValue(StatusCode.GOOD);
        this.repeat = REPEAT_DEFAULT;
    }
    
    public AbstractChangingValueSource(boolean repeat) {
        this.value = new DataValue(StatusCode.GOOD);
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
    public BuiltinDataType getDataType() {
        return this.dataType;
    }

    @Override
    public void setDataType(BuiltinDataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public boolean isRepeating() {
        return repeat;
    }
}
