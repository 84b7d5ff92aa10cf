/*
 * Holds a tag value that clients can overwrite. getValue returns the DataValue stored last,
 * whether at construction or through setValue, and the data type is fixed when the tag is built.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

import com.garvozo.xopc.driver.api.tags.WritableDriverTag;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class WritableTag implements WritableDriverTag {

    private final String address;
    private final OpcUaDataType dataType;
    /**
     * Volatile so that a value stored by setValue is visible to readers on other threads.
     */
    private volatile DataValue value;

    public WritableTag(String address, OpcUaDataType dataType, DataValue value) {
        this.address = address;
        this.dataType = dataType;
        this.value = value;
    }

    /**
     * Convenience ctor for the common case when the data type can be inferred from an initial value.
     */
    public WritableTag(String address, Object value) {
        this.address = address;

        Variant v = new Variant(value);

        // If the Variant has no data type id, or the mapping yields null, orElseThrow raises
        // NoSuchElementException and construction fails.
        this.dataType = v.getDataTypeId().map(OpcUaDataType::fromNodeId).orElseThrow();
        this.value = new DataValue(v);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public OpcUaDataType getDataType() {
        return dataType;
    }

    @Override
    public DataValue getValue() {
        return value;
    }

    @Override
    public StatusCode setValue(DataValue value) {
        // The value is stored as given, with no check against dataType, and GOOD is returned every
        // time.
        this.value = value;
        return StatusCode.GOOD;
    }

}
