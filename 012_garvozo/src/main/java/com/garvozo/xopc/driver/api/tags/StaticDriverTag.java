/*
 * A DriverTag whose address, data type and value are fixed when it is built and returned unchanged
 * by its getters. The caller either passes all three or passes a raw value, from which the type is
 * inferred and the value wrapped.
 */
package com.garvozo.xopc.driver.api.tags;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class StaticDriverTag implements DriverTag {

    private final String address;
    private final OpcUaDataType dataType;
    private final DataValue value;

    /**
     * Stores the arguments as given, without checking that dataType matches the value.
     */
    public StaticDriverTag(String address, OpcUaDataType dataType, DataValue value) {
        this.address = address;
        this.dataType = dataType;
        this.value = value;
    }

    /**
     * Matching uses exact class identity, so a subclass instance or an unmatched class throws
     * UaException. When several types share a class, the first in values() order wins.
     */
    public StaticDriverTag(String address, @Nonnull Object value) throws UaException {
        this.address = address;

        // Infer the data type from the exact backing class of the value.
        this.dataType = Arrays.stream(OpcUaDataType.values())
            .filter(d -> d.getBackingClass() == value.getClass())
            .findFirst()
            .orElseThrow(() -> new UaException(2147614720L));

        this.value = new DataValue(new Variant(value));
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

}
