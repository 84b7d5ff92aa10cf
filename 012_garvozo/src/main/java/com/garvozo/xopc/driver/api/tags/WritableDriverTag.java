package com.garvozo.xopc.driver.api.tags;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * A driver tag that accepts writes; the result is the status of the write.
 */
public interface WritableDriverTag extends DriverTag {

    StatusCode setValue(DataValue value);

}
