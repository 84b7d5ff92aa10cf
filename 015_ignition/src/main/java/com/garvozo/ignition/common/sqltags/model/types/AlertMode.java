package com.garvozo.ignition.common.sqltags.model.types;

/**
 * The legacy alert mode of a tag: no alerts, digital (state) alerts or analog (range) alerts.
 */
public enum AlertMode {
    // Declaration order is the stored code of each value.
    Off,
    /**
     * Add values only after Analog; moving one would reinterpret stored codes.
     */
    Digital,
    Analog
}
