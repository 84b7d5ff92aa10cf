/*
 * Maps four constants to codes 0 to 3 and back, so an int code can be turned into a constant and
 * vice versa.
 */
package com.weldarex.iec61850.enums;

public enum DBPOS {
    intermediatestate(0),
    off(1),
    on(2),
    badstate(3);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static DBPOS swigToEnum(int swigValue) {
        DBPOS[] swigValues = DBPOS.class.getEnumConstants();
        // Each code equals its ordinal, so every valid code returns from this check. The loop
        // below can only fail.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            DBPOS[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                DBPOS swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Ints outside 0 to 3, such as 4, raise IllegalArgumentException naming the enum and
            // value.
            throw new IllegalArgumentException("No enum " + DBPOS.class + " with value " + swigValue);
        }
    }

    private DBPOS() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Saves the code and sets the shared counter to code + 1 for any constant declared without a
     * code.
     */
    private DBPOS(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private DBPOS(DBPOS swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
