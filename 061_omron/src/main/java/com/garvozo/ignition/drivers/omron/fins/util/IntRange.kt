/*
 * Spans both ranges, gap included: 1..3 with 6..8 gives 1..8.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.IntRange

fun IntRange.combine(other: IntRange): IntRange {
  return IntRange(min(first, other.first), max(last, other.last))
}
