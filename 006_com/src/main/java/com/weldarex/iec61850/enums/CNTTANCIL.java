/*
 * Associates each constant with an int code, 0 to 5 and 99 for Other. swigValue and swigToEnum
 * convert in each direction.
 */
package com.weldarex.iec61850.enums;

public enum CNTTANCIL {
    Notapplicable(0),
    Loadfollowing(1),
    Immediatereserve(2),
    Operationalreserve(3),
    Baseload(4),
    Blackstart(5),
    Other(99);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static CNTTANCIL swigToEnum(int swigValue) {
        CNTTANCIL[] swigValues = CNTTANCIL.class.getEnumConstants();
        // Lookups of 0 to 5 succeed on this index check because those codes match their positions.
        // 99 is larger than the seven-entry array and is found by the loop instead.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            CNTTANCIL[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                CNTTANCIL swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Gaps such as 6 through 98 have no constant and end in IllegalArgumentException.
            throw new IllegalArgumentException("No enum " + CNTTANCIL.class + " with value " + swigValue);
        }
    }

    private CNTTANCIL() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * All constants here pass an explicit code. The counter update matters only for a constant
     * declared without one.
     */
    private CNTTANCIL(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private CNTTANCIL(CNTTANCIL swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
