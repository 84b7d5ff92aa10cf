/*
 * Holds an area, data type and offset plus array dimensions taken from a comma list, and reports
 * the dimension count and the total element count.
 */
package com.garvozo.ignition.drivers.siemens.address;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public final class ArrayAddress extends SiemensAddress {
    private final int[] dimensions;

    ArrayAddress(Area area, SiemensDataType dataType, int offset, int[] dimensions) {
        this.area = area;
        this.dataType = dataType;
        this.offset = offset;
        // The dimensions are copied on the way in and out, so callers can't change the stored
        // array.
        this.dimensions = Arrays.copyOf(dimensions, dimensions.length);
    }

    @Nullable
    public static ArrayAddress from(Area area, SiemensDataType dataType, int offset, String array) {
        int[] dimensions;

        try {
            // Any part that isn't an integer, such as "3,x" or an empty string, or a null list,
            // makes from return null.
            dimensions = Arrays.stream(array.split(",")).mapToInt(Integer::parseInt).toArray();
            return new ArrayAddress(area, dataType, offset, dimensions);
        } catch (Exception e) {
            return null;
        }
    }

    public int[] getDimensions() {
        return Arrays.copyOf(dimensions, dimensions.length);
    }

    public int getNumberOfDimensions() {
        return dimensions.length;
    }

    /**
     * Multiplies every dimension together, so "2,3" gives 6.
     */
    public int getFlatLength() {
        var length = 1;
        for (var dimension : dimensions) {
            length *= dimension;
        }
        return length;
    }
}
