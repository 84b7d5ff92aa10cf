/*
 * The DNP3 point categories the driver distinguishes, including frozen and output-status variants.
 */
package com.garvozo.ignition.drivers.dnp3.v2

internal enum class PointType {
    BINARY_INPUT,
    DOUBLE_BIT_BINARY_INPUT,
    BINARY_OUTPUT,
    COUNTER,
    FROZEN_COUNTER,
    ANALOG_INPUT,
    FROZEN_ANALOG_INPUT,
    ANALOG_OUTPUT,
    OCTET_STRING
}
