/*
 * Two constants carry the int codes 0 and 1. swigValue exposes the code and swigToEnum converts an
 * int back.
 */
package com.weldarex.iec61850.enums;

public enum CMDQUAL {
    pulse(0),
    persistent(1);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static CMDQUAL swigToEnum(int swigValue) {
        CMDQUAL[] swigValues = CMDQUAL.class.getEnumConstants();
        // Both codes equal their ordinals, so 0 and 1 always return here. The loop runs only for
        // other ints, and for those it finds nothing.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            CMDQUAL[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                CMDQUAL swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // For example, swigToEnum(2) reaches this throw after an unsuccessful scan.
            throw new IllegalArgumentException("No enum " + CMDQUAL.class + " with value " + swigValue);
        }
    }

    private CMDQUAL() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Stores the code and moves the counter that the no-argument constructor would draw from.
     */
    private CMDQUAL(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private CMDQUAL(CMDQUAL swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    /**
     * The counter is nested here since enum constructors cannot read the enum's own non-constant
     * static fields.
     */
    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
