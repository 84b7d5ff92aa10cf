/*
 * Assigns each constant an int code, 0 to 6 and 99 for Other. swigValue returns the code and
 * swigToEnum finds the constant for a code.
 */
package com.weldarex.iec61850.enums;

public enum DERTYP {
    Notapplicable(0),
    Dieselgasengine(1),
    Turbineengine(2),
    Stirlingengine(3),
    Storage(4),
    PV(5),
    Fuelcell(6),
    Other(99);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static DERTYP swigToEnum(int swigValue) {
        DERTYP[] swigValues = DERTYP.class.getEnumConstants();
        // Codes 0 to 6 line up with their indices, so swigToEnum(5) returns PV here. 99 is beyond
        // the eight-entry array and reaches Other through the scan.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            DERTYP[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                DERTYP swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Codes with no constant, like 7, fall through the loop to this exception.
            throw new IllegalArgumentException("No enum " + DERTYP.class + " with value " + swigValue);
        }
    }

    private DERTYP() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Every constant here gives an explicit code, and the counter ends at 100 after Other.
     */
    private DERTYP(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private DERTYP(DERTYP swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
