package com.garvozo.ignition.drivers.iec61850

/**
 * Parses a setting written as comma-separated integers, e.g. an AP title "1, 1, 1, 999, 1".
 * Blank text gives an empty array; any component that is not an integer throws
 * [NumberFormatException], whose message names the bad component.
 */
internal fun String.parseIntArraySetting(): IntArray {
    if (isBlank()) return IntArray(0)

    return split(',').map { part ->
        val s = part.trim()
        // Each part is trimmed, so "1, 2" gives [1, 2], while an empty part such as "1,,2" throws.
        s.toIntOrNull() ?: throw NumberFormatException("\"$s\" is not an integer")
    }.toIntArray()
}
