/*
 * Common base of the two address kinds; its package-private fields are set directly by the
 * subclass constructors.
 */
package com.garvozo.ignition.drivers.siemens.address;

public abstract sealed class SiemensAddress permits ScalarAddress, ArrayAddress {
    Area area;
    SiemensDataType dataType;
    int offset;

    public Area getArea() {
        return area;
    }

    public SiemensDataType getDataType() {
        return dataType;
    }

    public int getOffset() {
        return offset;
    }
}
