/*
 * Holds a value that clients can read and overwrite, with a data type fixed at construction. The
 * second constructor infers that type from the initial value. setValue replaces the stored
 * DataValue as a whole.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.xopc.driver.api.tags.WritableDriverTag;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class WritableTag implements WritableDriverTag {

    private final String address;
    private final BuiltinDataType dataType;
    private volatile DataValue value;


    public WritableTag(String address, BuiltinDataType dataType, DataValue value) {
        this.address = address;
        this.dataType = dataType;
        this.value = value;
    }

    public WritableTag(String address, Object value) {
        this.address = address;
        Variant v = new Variant(value);
        // If the Variant reports no data type, or it maps to none, orElseThrow throws
        // NoSuchElementException.
        this.dataType = v.getDataType().map(BuiltinDataType::fromNodeId).orElseThrow();
        this.value = new DataValue(v);
    }

    public String getAddress() {
        return address;
    }

    public BuiltinDataType getDataType() {
        return dataType;
    }

    public DataValue getValue() {
        return value;
    }

    /**
     * Stores any DataValue without checking it against dataType and always reports GOOD.
     */
    public StatusCode setValue(DataValue value) {
        this.value = value;
        return StatusCode.GOOD;
    }
}
