/*
 * A single-value address that reports String addresses one byte past the parsed offset, so a
 * parsed offset of 10 becomes 11.
 */
package com.garvozo.ignition.drivers.siemens.address;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public final class ScalarAddress extends SiemensAddress {
    public ScalarAddress(Area area, SiemensDataType dataType, int offset) {
        this.area = area;
        this.dataType = dataType;
        this.offset = offset;
    }

    @Override
    public int getOffset() {
        if (dataType.getOpcUaDataType() == OpcUaDataType.String) {
            return this.offset + 1;
        }
        return this.offset;
    }
}
