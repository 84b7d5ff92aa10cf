/*
 * Pairs each constant with a fixed int code, 1 through 5, so swigValue can hand a constant out as
 * an int and swigToEnum can turn a received int back into the constant.
 */
package com.weldarex.iec61850.enums;

public enum CBOPCAP {
    None(1),
    Open(2),
    CloseOpen(3),
    OpenCloseOpen(4),
    CloseOpenCloseOpen(5);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static CBOPCAP swigToEnum(int swigValue) {
        CBOPCAP[] swigValues = CBOPCAP.class.getEnumConstants();
        // The lookup tries the array index equal to the code first. Codes here start at 1, so
        // swigToEnum(1) lands on Open, whose code is 2. That fails the match and falls through to
        // the scan, which returns None.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            CBOPCAP[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                CBOPCAP swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Any code outside 1 to 5, such as 0 or 6, ends here with IllegalArgumentException.
            throw new IllegalArgumentException("No enum " + CBOPCAP.class + " with value " + swigValue);
        }
    }

    private CBOPCAP() {
        this.swigValue = SwigNext.next++;
    }

    private CBOPCAP(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private CBOPCAP(CBOPCAP swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
