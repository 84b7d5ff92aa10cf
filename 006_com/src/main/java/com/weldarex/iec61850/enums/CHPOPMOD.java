/*
 * Gives each constant an int code (0 to 3, and 99 for Other). swigValue reads the code and
 * swigToEnum maps an int back to its constant.
 */
package com.weldarex.iec61850.enums;

public enum CHPOPMOD {
    Notapplicable(0),
    Heatproductiondriven(1),
    Electricalgenerationdriven(2),
    Combinedheatandgenerationdriven(3),
    Other(99);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static CHPOPMOD swigToEnum(int swigValue) {
        CHPOPMOD[] swigValues = CHPOPMOD.class.getEnumConstants();
        // Codes 0 to 3 equal their array positions, so swigToEnum(2) returns
        // Electricalgenerationdriven directly. Code 99 is not below the length of 5, so Other is
        // found only by the loop below.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            CHPOPMOD[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                CHPOPMOD swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            throw new IllegalArgumentException("No enum " + CHPOPMOD.class + " with value " + swigValue);
        }
    }

    private CHPOPMOD() {
        this.swigValue = SwigNext.next++;
    }

    private CHPOPMOD(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private CHPOPMOD(CHPOPMOD swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    /**
     * The counter lives in a nested class because Java forbids an enum constructor from reading
     * the enum's own non-constant static fields.
     */
    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
