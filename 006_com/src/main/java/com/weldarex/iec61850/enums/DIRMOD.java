/*
 * Gives three constants codes 1 to 3 and converts between each constant and its int code.
 */
package com.weldarex.iec61850.enums;

public enum DIRMOD {
    NonDirectional(1),
    Forward(2),
    Reverse(3);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static DIRMOD swigToEnum(int swigValue) {
        DIRMOD[] swigValues = DIRMOD.class.getEnumConstants();
        // Codes are one higher than ordinals, so this check never matches. swigToEnum(1) sees
        // Forward (code 2) at index 1, and 3 fails the length check; both are resolved by the
        // loop.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            DIRMOD[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                DIRMOD swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Codes such as 0 or 4 have no constant and throw.
            throw new IllegalArgumentException("No enum " + DIRMOD.class + " with value " + swigValue);
        }
    }

    private DIRMOD() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Sets the code and moves the counter to code + 1.
     */
    private DIRMOD(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private DIRMOD(DIRMOD swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
