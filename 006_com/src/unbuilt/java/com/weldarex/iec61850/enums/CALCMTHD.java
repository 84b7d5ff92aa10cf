/*
 * Pairs seven constants with codes 1 to 7 and converts between constant and int code with
 * swigValue and swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum CALCMTHD {
    PRES(1),
    MIN(2),
    MAX(3),
    TOTMIN(4),
    TOTMAX(5),
    AVG(6),
    SDV(7);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static CALCMTHD swigToEnum(int swigValue) {
        CALCMTHD[] swigValues = CALCMTHD.class.getEnumConstants();
        // Codes are one above ordinals, so this check never succeeds. swigToEnum(6) finds SDV
        // (code 7) at index 6, and 7 fails the length check; the scan resolves both, returning AVG
        // and SDV.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            CALCMTHD[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                CALCMTHD swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Codes 0 or 8, for example, end here.
            throw new IllegalArgumentException("No enum " + CALCMTHD.class + " with value " + swigValue);
        }
    }

    private CALCMTHD() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Sets the constant's code and leaves the counter at code + 1.
     */
    private CALCMTHD(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private CALCMTHD(CALCMTHD swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
