/*
 * Maps browse result statuses to the integers carried in ResCode elements and back; fromIntValue
 * turns any unmatched number, such as 150, into UNKNOWN_ERR.
 */
package com.garvozo.ignition.gateway.sqltags.providers.netbrowse;

public enum BrowseResCode {
    OK(0),
    REQ_ERR(100),
    PROCESS_ERR(200),
    RESP_ERR(300),
    UNKNOWN_ERR(400);

    private int intVal;

    private BrowseResCode(int val) {
        intVal = val;
    }

    public int intValue() {
        return intVal;
    }

    public static BrowseResCode fromIntValue(int val) {
        for (BrowseResCode c : values()) {
            if (c.intValue() == val) {
                return c;
            }
        }
        return UNKNOWN_ERR;
    }
}
