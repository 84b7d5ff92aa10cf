/*
 * Reads the baseboard serial number through the command wmic baseboard get serialnumber /value,
 * and getKey joins alias and option as baseboard.serialnumber.
 */
package com.garvozo.ignition.common.licensing.hash.windows;

public class WindowsBaseboardSerialNumber extends WindowsSystemHashParameter {
    private static final String alias = "baseboard";
    private static final String option = "serialnumber";

    public WindowsBaseboardSerialNumber() {
        super(alias, option);
    }

    public String getKey() {
        return String.format("%s.%s", alias, option);
    }
}
