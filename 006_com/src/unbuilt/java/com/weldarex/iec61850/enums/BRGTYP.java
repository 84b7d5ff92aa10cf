/*
 * Gives eight constants codes 0 to 7 and maps between constant and int code in both directions.
 */
package com.weldarex.iec61850.enums;

public enum BRGTYP {
    General(0),
    Generatorthrust(1),
    Generatorguide(2),
    Turbinethrust(3),
    Turbineguide(4),
    Combinedguideandthrust(5),
    Gearbox(6),
    Clutch(7);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static BRGTYP swigToEnum(int swigValue) {
        BRGTYP[] swigValues = BRGTYP.class.getEnumConstants();
        // Every code equals its ordinal, so swigToEnum(6) returns Gearbox from this check, and any
        // valid code avoids the scan.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            BRGTYP[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                BRGTYP swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Ints outside 0 to 7, such as 8 or -1, fall through the loop and throw.
            throw new IllegalArgumentException("No enum " + BRGTYP.class + " with value " + swigValue);
        }
    }

    private BRGTYP() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Records the explicit code and sets the shared counter to code + 1. After Clutch it holds 8.
     */
    private BRGTYP(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private BRGTYP(BRGTYP swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    /**
     * A nested holder lets the enum constructors update the counter, which the enum's own static
     * fields would not allow.
     */
    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
