/*
 * Maps each constant to an int code, 0 to 5 plus 99 for Other, and back. swigToEnum rejects any
 * int that matches no declared code.
 */
package com.weldarex.iec61850.enums;

public enum CKTPHS {
    Notapplicable(0),
    singlephase(1),
    threephase(2),
    Delta(3),
    Wye(4),
    Wyegrounded(5),
    Other(99);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static CKTPHS swigToEnum(int swigValue) {
        CKTPHS[] swigValues = CKTPHS.class.getEnumConstants();
        // Codes 0 to 5 sit at matching indices and take this direct path. Other is at index 6 with
        // code 99, so a lookup of 99 needs the scan.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            CKTPHS[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                CKTPHS swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // An int with no declared code, such as 6 or -1, raises IllegalArgumentException
            // naming both the enum class and the value.
            throw new IllegalArgumentException("No enum " + CKTPHS.class + " with value " + swigValue);
        }
    }

    private CKTPHS() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Every constant here uses this constructor, which also sets the shared counter to code + 1
     * for any later constant declared without a code.
     */
    private CKTPHS(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private CKTPHS(CKTPHS swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
