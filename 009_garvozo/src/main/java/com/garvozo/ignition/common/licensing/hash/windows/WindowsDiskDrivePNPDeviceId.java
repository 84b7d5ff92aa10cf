/*
 * Reads the disk drive PNP device id through the command wmic diskdrive get pnpdeviceid /value,
 * and getKey returns diskdrive.pnpdeviceid.
 */
package com.garvozo.ignition.common.licensing.hash.windows;

public class WindowsDiskDrivePNPDeviceId extends WindowsSystemHashParameter {
    private static final String alias = "diskdrive";
    private static final String option = "pnpdeviceid";

    public WindowsDiskDrivePNPDeviceId() {
        super(alias, option);
    }

    public String getKey() {
        return String.format("%s.%s", alias, option);
    }
}
