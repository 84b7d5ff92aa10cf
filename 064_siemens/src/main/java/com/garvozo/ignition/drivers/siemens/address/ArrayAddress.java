/*
 * Holds an array address: the shared area, type and offset plus the array's dimensions. The
 * dimensions are parsed from a comma list such as "3,4" and copied both on the way in and on the
 * way out, so callers cannot change them.
 */
package com.garvozo.ignition.drivers.siemens.address;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

public final class ArrayAddress extends SiemensAddress {
    private final int[] dimensions;

    ArrayAddress(Area area, SiemensDataType dataType, int offset, int[] dimensions) {
        this.area = area;
        this.dataType = dataType;
        this.offset = offset;
        this.dimensions = Arrays.copyOf(dimensions, dimensions.length);
    }

    /**
     * Any parse failure returns null rather than throwing, including a dimension too large for an
     * int, such as "99999999999".
     */
    public static @Nullable ArrayAddress from(Area area, SiemensDataType dataType, int offset, String array) {
        try {
            int[] dimensions = Arrays.stream(array.split(",")).mapToInt(Integer::parseInt).toArray();
            return new ArrayAddress(area, dataType, offset, dimensions);
        } catch (Exception ignored) { }
        return null;
    }

    public int[] getDimensions() {
        return Arrays.copyOf(dimensions, dimensions.length);
    }

    public int getNumberOfDimensions() {
        return dimensions.length;
    }

    /**
     * Multiplies all dimensions together: {3,4} gives 12, and an empty array gives 1.
     */
    public int getFlatLength() {
        int length = 1;
        for (int dimension : dimensions) {
            length *= dimension;
        }
        return length;
    }
}
