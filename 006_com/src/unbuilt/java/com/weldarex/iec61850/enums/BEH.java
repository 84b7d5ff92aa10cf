/*
 * Pairs five constants with codes 1 to 5 so swigValue and swigToEnum can convert between them and
 * ints.
 */
package com.weldarex.iec61850.enums;

public enum BEH {
    on(1),
    blocked(2),
    test(3),
    testblocked(4),
    off(5);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static BEH swigToEnum(int swigValue) {
        BEH[] swigValues = BEH.class.getEnumConstants();
        // Codes start at 1 rather than 0, so index lookup never matches. swigToEnum(2) checks test
        // (code 3) at index 2, fails, and the scan returns blocked.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            BEH[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                BEH swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Any int other than 1 to 5, such as 0, is rejected here.
            throw new IllegalArgumentException("No enum " + BEH.class + " with value " + swigValue);
        }
    }

    private BEH() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Stores the code and sets the counter one above it for a constant declared without a code.
     */
    private BEH(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private BEH(BEH swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
