/*
 * Gives each MMS error outcome a fixed integer code and converts between the two: swigValue()
 * returns a constant's code, and swigToEnum maps a code back, throwing IllegalArgumentException
 * when no constant carries it.
 */
package com.weldarex.iec61850;

public enum ServerMMSErrorCode {
    Success(0x0),
    IO_Object_Invalidated(0x4),
    IO_Hardware_Fault(0x8),
    IO_Temporarily_Unavailable(0x10),
    IO_Object_Access_Denied(0x20),
    IO_Object_Undefined(0x40),
    IO_Invalid_Address(0x80),
    IO_Type_Unsupported(0x100),
    IO_Type_Inconsistent(0x200),
    IO_Object_Attribute_Inconsistent(0x400),
    IO_Object_Access_Unsupported(0x800),
    IO_Object_Non_Existent(0x1000),
    IO_Object_Value_Invalid(0x20000),
    Unknown(0x40000);

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Tries the code as an index into declaration order first, and keeps that hit only if the
     * constant there carries the same code; here that holds only for 0, which is Success at index
     * 0. Otherwise it scans every constant: 4 lands on IO_Object_Access_Denied (0x20) at index 4,
     * so the scan finds IO_Object_Invalidated instead.
     */
    public static ServerMMSErrorCode swigToEnum(int swigValue) {
        ServerMMSErrorCode[] swigValues = ServerMMSErrorCode.class.getEnumConstants();
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        }
        for (ServerMMSErrorCode swigEnum : swigValues) {
            if (swigEnum.swigValue == swigValue) {
                return swigEnum;
            }
        }
        throw new IllegalArgumentException("No enum " + ServerMMSErrorCode.class + " with value " + swigValue);
    }

    private ServerMMSErrorCode() {
        swigValue = SwigNext.next++;
    }

    private ServerMMSErrorCode(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private ServerMMSErrorCode(ServerMMSErrorCode swigEnum) {
        swigValue = swigEnum.swigValue;
        SwigNext.next = swigValue + 1;
    }

    private static class SwigNext {

        private static int next = 0;
    }

    @SuppressWarnings("unused")
    private final int swigValue;

}
