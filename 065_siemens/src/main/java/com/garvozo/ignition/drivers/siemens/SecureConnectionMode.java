package com.garvozo.ignition.drivers.siemens;

/**
 * Whether the connection to the PLC is secured: never, when the PLC supports it, or always (the
 * connection fails when it cannot be secured).
 */
public enum SecureConnectionMode {
    DISABLED,
    /**
     * If the PLC cannot secure the connection, it goes ahead unsecured.
     */
    PREFERRED,
    REQUIRED
}
