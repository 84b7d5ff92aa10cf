/*
 * Picks a one- or two-byte size for a point index.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

enum class IndexSize {
    ONE_BYTE,
    TWO_BYTE,
}

/**
 * The comparison is strict, so 254 gives ONE_BYTE and 255 already gives TWO_BYTE.
 */
fun indexSize(index: UShort) = if (index < 0xFFu) IndexSize.ONE_BYTE else IndexSize.TWO_BYTE
