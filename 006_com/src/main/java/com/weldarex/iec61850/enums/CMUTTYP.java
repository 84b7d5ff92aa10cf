/*
 * Holds two constants with codes 0 and 1 and converts between a constant and its int code in both
 * directions.
 */
package com.weldarex.iec61850.enums;

public enum CMUTTYP {
    Linecommutated(0),
    Selfcommutated(1);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static CMUTTYP swigToEnum(int swigValue) {
        CMUTTYP[] swigValues = CMUTTYP.class.getEnumConstants();
        // Ordinal and code coincide for both constants, so any valid code is resolved by this
        // index check without scanning.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            CMUTTYP[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                CMUTTYP swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Every int other than 0 or 1, negative ones included, fails the scan and is rejected
            // here.
            throw new IllegalArgumentException("No enum " + CMUTTYP.class + " with value " + swigValue);
        }
    }

    private CMUTTYP() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Records the given code and leaves the counter at code + 1, so a following constant declared
     * without a code would take the next number.
     */
    private CMUTTYP(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private CMUTTYP(CMUTTYP swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
