package com.garvozo.xopc.driver.api.items;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * An item to read; the driver reports the value it read through {@link #setValue(DataValue)}.
 */
public interface ReadItem extends DriverItem {

    /**
     * @param value the value read from the device, with its quality and timestamps.
     */
    void setValue(DataValue value);

}
