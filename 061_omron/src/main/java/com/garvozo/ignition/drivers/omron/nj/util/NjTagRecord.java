/*
 * Holds one tag row with its address, base data type name, parsed dimensions and raw read/write
 * flags, all set once in the constructor; TsvUtil creates these and NjTagMap and TsvUtil consume
 * them.
 */
package com.garvozo.ignition.drivers.omron.nj.util;

public class NjTagRecord
{
    private final String address;
    private final String dataType;
    private final NjDimension dimensions;
    private final String readWrite;

    public NjTagRecord(String address, String dataType, NjDimension dimensions, String readWrite)
    {
        this.address = address;
        this.dataType = dataType;
        this.dimensions = dimensions;
        this.readWrite = readWrite;
    }

    public String getAddress()
    {
        return address;
    }

    public String getDataType()
    {
        return dataType;
    }

    /**
     * Returns the element part of the dimensions as text, the same piece TsvUtil appends after the
     * type name.
     */
    public String getNumElements()
    {
        return dimensions.elemAsString();
    }

    public String getReadWrite()
    {
        return readWrite;
    }

    public NjDimension getDimensions()
    {
        return dimensions;
    }
}
