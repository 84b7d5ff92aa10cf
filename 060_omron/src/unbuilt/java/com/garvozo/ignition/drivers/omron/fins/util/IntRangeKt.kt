/*
 * Merges two ranges into one spanning both, filling any gap: 1..3 with 7..9 gives 1..9.
 */
@file:JvmName("IntRangeKt")

package com.garvozo.ignition.drivers.omron.fins.util

import kotlin.math.max
import kotlin.math.min

infix fun IntRange.combine(other: IntRange): IntRange {
  val combinedStart = min(this.first, other.first)
  val combinedEnd = max(this.last, other.last)
  return IntRange(combinedStart, combinedEnd)
}
