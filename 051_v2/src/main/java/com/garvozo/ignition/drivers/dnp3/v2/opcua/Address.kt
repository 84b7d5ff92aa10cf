/*
 * Turns address text such as g30v1i5 into a VariationIndex. The whole string must match the group,
 * variation and index digits, and the group must be in supportedGroups. The group and variation
 * pair must also appear in a map built once from the Variation enum.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import io.stepfunc.dnp3.Variation

private val gviRegex = Regex("g(\\d+)v(\\d+)i(\\d+)")

fun parse(address: String): Result<VariationIndex> {
    val (g, v, i) = gviRegex.matchEntire(address)?.destructured
        ?: return Result.failure(IllegalArgumentException("invalid address: $address"))

    val group = g.toIntOrNull()
    val index = i.toUShortOrNull()
    // Any failed step gives the same error. An index above 65535 fails toUShortOrNull, and index!!
    // runs only after index was checked as non-null.
    return (if (group != null && index != null) v.toIntOrNull()?.let { variationFrom(group, it) } else null)
        ?.let { variation -> Result.success(VariationIndex(variation, index!!)) }
        ?: Result.failure(IllegalArgumentException("invalid address: $address"))
}

private fun variationFrom(group: Int, variation: Int): Variation? {
    return if (group in supportedGroups) variations[group to variation]
    else null
}

/**
 * Enum names shaped like GROUPn_VARm map to their own pair. GROUP0 and GROUP110 fill whole
 * variation ranges instead, with GROUP0 skipping 254.
 */
private val variations =
    buildMap<Pair<Int, Int>, Variation> {
        val regex = Regex("GROUP(\\d+)_VAR(\\d+)")

        Variation.values().forEach { variation ->
            when (variation) {
                Variation.GROUP0 -> {
                    for (i in 0..253) put(0 to i, variation)
                    put(0 to 255, variation)
                }
                Variation.GROUP110 -> {
                    for (i in 0..255) put(110 to i, variation)
                }
                else -> {
                    regex.matchEntire(variation.name)?.destructured
                        ?.let { (g, v) ->
                            put(g.toInt() to v.toInt(), variation)
                        }
                }
            }
        }
    }

private val supportedGroups = setOf(1, 3, 10, 20, 21, 30, 31, 40, 110)
