/*
 * Pairs four constants with codes 1 to 4 and maps between constant and code in both directions.
 */
package com.weldarex.iec61850.enums;

public enum DAMTYP {
    Concretestructure(1),
    Stonecore(2),
    Earthcore(3),
    Mixedorspecialdesign(4);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static DAMTYP swigToEnum(int swigValue) {
        DAMTYP[] swigValues = DAMTYP.class.getEnumConstants();
        // Codes start at 1, so the index never matches. swigToEnum(1) finds Stonecore (code 2) at
        // index 1 and moves on to the scan, and swigToEnum(4) fails the length check of 4; both
        // resolve in the loop.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            DAMTYP[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                DAMTYP swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Code 0 or 5, for example, is rejected here.
            throw new IllegalArgumentException("No enum " + DAMTYP.class + " with value " + swigValue);
        }
    }

    private DAMTYP() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Sets the constant's code and moves the counter to code + 1.
     */
    private DAMTYP(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private DAMTYP(DAMTYP swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
