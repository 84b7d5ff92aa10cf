package com.garvozo.xopc.driver.api.tags;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * A tag a driver serves at an address ("folder/name" paths), with its built-in data type and its
 * current value.
 */
public interface DriverTag {

    String getAddress();

    OpcUaDataType getDataType();

    DataValue getValue();

}
