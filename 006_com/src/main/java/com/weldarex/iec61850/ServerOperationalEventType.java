/*
 * Lists four server model events whose codes follow declaration order, from 0 for RefreshModel
 * through 3 for DeleteMarkedDataSets, and converts between constants and codes.
 */
package com.weldarex.iec61850;

public enum ServerOperationalEventType {
    RefreshModel,
    UpdateModel,
    DeleteDataSet,
    DeleteMarkedDataSets;

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Each code here equals its constant's index, so 0 to 3 resolve on the first check without a
     * scan. Any other value, including a negative one, passes through the scan unmatched and
     * throws IllegalArgumentException.
     */
    public static ServerOperationalEventType swigToEnum(int swigValue) {
        ServerOperationalEventType[] swigValues = ServerOperationalEventType.class.getEnumConstants();
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        }
        for (ServerOperationalEventType swigEnum : swigValues) {
            if (swigEnum.swigValue == swigValue) {
                return swigEnum;
            }
        }
        throw new IllegalArgumentException("No enum " + ServerOperationalEventType.class + " with value " + swigValue);
    }

    private ServerOperationalEventType() {
        swigValue = SwigNext.next++;
    }

    private ServerOperationalEventType(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private ServerOperationalEventType(ServerOperationalEventType swigEnum) {
        swigValue = swigEnum.swigValue;
        SwigNext.next = swigValue + 1;
    }

    private static class SwigNext {

        private static int next = 0;
    }

    @SuppressWarnings("unused")
    private final int swigValue;

}
