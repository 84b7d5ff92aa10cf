package com.garvozo.ignition.drivers.siemens;

/**
 * How a device's tags are addressed: by absolute memory area and offset, or by symbol name
 * (S7-1200 and S7-1500 only).
 */
public enum AddressType {
    ABSOLUTE,
    SYMBOLIC
}
