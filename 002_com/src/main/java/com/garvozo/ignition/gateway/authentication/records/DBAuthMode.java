/*
 * Enum with exactly two constants, Automatic and Manual, with ordinals 0 and 1.
 */
package com.garvozo.ignition.gateway.authentication.records;

public enum DBAuthMode {
    Automatic,
    Manual
}
