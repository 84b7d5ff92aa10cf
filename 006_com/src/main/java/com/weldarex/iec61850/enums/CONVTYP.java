/*
 * Represents each constant by an int code, 0 to 3 and 99 for Other, with swigValue and swigToEnum
 * doing the conversion each way.
 */
package com.weldarex.iec61850.enums;

public enum CONVTYP {
    Notapplicable(0),
    ACtoDC(1),
    ACtoACtoDC(2),
    ACtoDCtoDC(3),
    Other(99);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static CONVTYP swigToEnum(int swigValue) {
        CONVTYP[] swigValues = CONVTYP.class.getEnumConstants();
        // Codes 0 to 3 match their positions and return immediately. 99 is not below the length of
        // 5, so Other is reached only through the scan.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            CONVTYP[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                CONVTYP swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Ints with no declared code, such as 4, stop here with IllegalArgumentException.
            throw new IllegalArgumentException("No enum " + CONVTYP.class + " with value " + swigValue);
        }
    }

    private CONVTYP() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Each constant passes its code here, and the counter is left one above the last code set.
     */
    private CONVTYP(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private CONVTYP(CONVTYP swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
