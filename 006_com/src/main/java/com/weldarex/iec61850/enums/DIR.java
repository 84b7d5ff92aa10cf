/*
 * Maps four constants to codes 0 to 3 and back with swigValue and swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum DIR {
    unknown(0),
    forward(1),
    backward(2),
    both(3);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static DIR swigToEnum(int swigValue) {
        DIR[] swigValues = DIR.class.getEnumConstants();
        // Ordinals equal codes, so swigToEnum(3) returns both directly. The scan is reached only
        // by codes that match nothing.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            DIR[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                DIR swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // For example, -1 or 4 ends in this exception.
            throw new IllegalArgumentException("No enum " + DIR.class + " with value " + swigValue);
        }
    }

    private DIR() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Stores the code and leaves the counter one past it, as the no-argument constructor would
     * expect.
     */
    private DIR(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private DIR(DIR swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    /**
     * Nested because an enum constructor cannot refer to the enum's own non-constant static field.
     */
    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
