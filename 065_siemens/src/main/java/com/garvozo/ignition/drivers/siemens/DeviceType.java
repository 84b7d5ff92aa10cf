package com.garvozo.ignition.drivers.siemens;

/**
 * The family of the Siemens PLC a device connects to.
 */
public enum DeviceType {
    S7_300,
    S7_400,
    S7_1200,
    S7_1500
}
