/*
 * Links each constant to an int code, 0 through 7 and 99 for Other. swigToEnum maps an int back
 * and throws on an unknown code.
 */
package com.weldarex.iec61850.enums;

public enum CONNTYP {
    Notapplicable(0),
    Singlephase(1),
    Splitphase(2),
    threephasedelta(3),
    threephasewye(4),
    threephasewyegrounded(5),
    threephase3wireinvertertype(6),
    threephase4wireinvertertype(7),
    Other(99);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static CONNTYP swigToEnum(int swigValue) {
        CONNTYP[] swigValues = CONNTYP.class.getEnumConstants();
        // Codes 0 to 7 equal their indices, so swigToEnum(5) returns threephasewyegrounded here.
        // 99 fails the length check of 9 and falls through to the scan.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            CONNTYP[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                CONNTYP swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Reached for any code outside 0 to 7 and 99, for instance 8.
            throw new IllegalArgumentException("No enum " + CONNTYP.class + " with value " + swigValue);
        }
    }

    private CONNTYP() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Fixes the constant's code and advances the shared counter to code + 1. After Other that
     * counter is 100.
     */
    private CONNTYP(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private CONNTYP(CONNTYP swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    /**
     * The counter sits in a nested holder because enum constructors may not access the enum's own
     * mutable static fields.
     */
    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
