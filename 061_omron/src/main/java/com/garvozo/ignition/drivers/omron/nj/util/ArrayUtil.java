/*
 * Computes element counts and row-major offsets for arrays described by NjElementRange dimensions,
 * each with a start index and a range. It also reads single elements out of an array DataValue.
 * getElementValue turns per-dimension indices into a flat offset and indexes the Object[] held in
 * the value. Any failure yields a BAD DataValue instead of an exception.
 */
package com.garvozo.ignition.drivers.omron.nj.util;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger("drivers.omron.nj.ArrayUtil");

    public static int getTotalElements(List<NjElementRange> dimensions) {
        // Product of all ranges; an empty list gives 1, and ranges 3 and 4 give 12.
        return dimensions.stream().map(NjElementRange::getRange).reduce(1, (x, y) -> x * y);
    }

    public static DataValue getElementValue(List<NjElementRange> dim, List<Integer> elementIndices, DataValue array) {
        return getElementValue(array, getFlattenedIndex(dim, elementIndices));
    }

    public static DataValue getElementValue(DataValue array, int index) {
        try {
            if (array.getValue() == null) {
                LOGGER.debug("Tried reading element from NULL data value.");
                return new DataValue(StatusCode.BAD);
            }

            // A value that is not an Object[], or an index out of range below, throws and is
            // answered with BAD.
            Object[] arr = (Object[]) array.getValue().getValue();

            return new DataValue(new Variant(arr[index]));
        } catch (Exception e) {
            LOGGER.debug("Error occurred reading index {}: {}", index, e);

            return new DataValue(StatusCode.BAD);
        }
    }

    public static int getFlattenedIndex(List<NjElementRange> dim, List<Integer> elementIndices) {
        int index = 0;

        for (int i = 0; i < elementIndices.size(); i++) {
            // Stride is the product of later ranges up to the number of indices given: ranges
            // [3,4] starting at [0,1] with indices [2,3] give (2-0)*4 + (3-1)*1 = 10.
            int remainingElements = getTotalElements(dim.subList(i + 1, elementIndices.size()));

            index += (elementIndices.get(i) - dim.get(i).getStartIndex()) * remainingElements;
        }

        return index;
    }
}
