package com.garvozo.xopc.driver.api.items;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * An item to write; the driver reports the outcome through {@link #setWriteStatus(StatusCode)}.
 */
public interface WriteItem extends DriverItem {

    /**
     * @return the value to write to the device.
     */
    Variant getWriteValue();

    /**
     * @param status the result of the write.
     */
    void setWriteStatus(StatusCode status);

}
