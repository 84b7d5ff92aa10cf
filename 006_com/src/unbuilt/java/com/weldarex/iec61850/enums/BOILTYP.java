/*
 * Associates each constant with an int code, 0 to 2 and 99 for Other, and converts between code
 * and constant.
 */
package com.weldarex.iec61850.enums;

public enum BOILTYP {
    Notapplicable(0),
    Regularboiler(1),
    Condensingboiler(2),
    Other(99);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static BOILTYP swigToEnum(int swigValue) {
        BOILTYP[] swigValues = BOILTYP.class.getEnumConstants();
        // Codes 0 to 2 equal their indices and return here. 99 is not below the length of 4, so
        // Other is found by the scan.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            BOILTYP[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                BOILTYP swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Codes outside 0 to 2 and 99, such as 3, end in IllegalArgumentException.
            throw new IllegalArgumentException("No enum " + BOILTYP.class + " with value " + swigValue);
        }
    }

    private BOILTYP() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Each constant supplies its code here, and the counter is left at code + 1.
     */
    private BOILTYP(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private BOILTYP(BOILTYP swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    /**
     * Kept nested since enum constructors may not use the enum's own non-constant static fields.
     */
    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
