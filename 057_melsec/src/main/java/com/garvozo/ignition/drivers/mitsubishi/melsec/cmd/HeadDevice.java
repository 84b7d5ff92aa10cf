/*
 * Pairs a head number with a Device as an immutable value that addresses the start of a read or
 * write. Equality compares the number, and compares the device by identity; the hash combines the
 * same two fields.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.cmd;

import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;

public class HeadDevice {

    private final Device device;
    private final int head;

    /**
     * The arguments come head first and device second, the reverse of the field order.
     */
    public HeadDevice(int head, Device device) {
        this.device = device;
        this.head = head;
    }

    public int getHead() {
        return head;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HeadDevice that = (HeadDevice) o;

        if (head != that.head) return false;
        return device == that.device;
    }

    @Override
    public int hashCode() {
        int result = head;
        result = 31 * result + device.hashCode();
        return result;
    }

}
