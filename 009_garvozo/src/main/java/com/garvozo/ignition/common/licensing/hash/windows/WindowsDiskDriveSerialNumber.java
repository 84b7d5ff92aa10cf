/*
 * Reads the disk drive serial number through wmic diskdrive get serialnumber /value. With several
 * drives, the joined output holds more than one "=", so the base class stores an empty value.
 */
package com.garvozo.ignition.common.licensing.hash.windows;

public class WindowsDiskDriveSerialNumber extends WindowsSystemHashParameter {

    private static final String alias = "diskdrive";
    private static final String option = "serialnumber";

    public WindowsDiskDriveSerialNumber() {
        super(alias, option);
    }

    public String getKey() {
        return String.format("%s.%s", alias, option);
    }
}
