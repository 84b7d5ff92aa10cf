/*
 * Names the system.hardware.serial property, which LinuxSystemHashParameter passes to
 * hal-get-property as the --key argument.
 */
package com.garvozo.ignition.common.licensing.hash.linux;

public class LinuxSystemHardwareSerial extends LinuxSystemHashParameter {
    private static final String key = "system.hardware.serial";

    public LinuxSystemHardwareSerial() {
        super(key);
    }

    @Override
    public String getKey() {
        return key;
    }
}
