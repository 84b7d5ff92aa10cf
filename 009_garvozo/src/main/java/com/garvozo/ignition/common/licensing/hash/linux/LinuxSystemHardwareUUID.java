/*
 * Names the system.hardware.uuid property, which the Linux base class reads with hal-get-property
 * against the UDI that HalGetUdi finds.
 */
package com.garvozo.ignition.common.licensing.hash.linux;

public class LinuxSystemHardwareUUID extends LinuxSystemHashParameter {
    private static final String key = "system.hardware.uuid";

    public LinuxSystemHardwareUUID() {
        super(key);
    }

    @Override
    public String getKey() {
        return key;
    }
}
