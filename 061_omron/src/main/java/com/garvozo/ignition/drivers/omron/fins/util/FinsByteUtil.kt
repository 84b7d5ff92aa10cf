package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType

import org.eclipse.milo.opcua.stack.core.util.ArrayUtil

fun Any?.getBytes(dataType: FinsDataType): ByteArray = FinsByteUtil.getBytes(this, dataType)

/**
 * Dimensions are converted to Int, so values above Int.MAX_VALUE turn negative.
 */
internal fun unflatten(array: Any, dimensions: UIntArray): Any = ArrayUtil.unflatten(array, dimensions.map { i -> i.toInt() }.toIntArray())

// Product of all dimensions.
internal fun UIntArray.flatArrayLength(): UInt = when {
    isEmpty() -> throw UnsupportedOperationException("Empty array can't be reduced.")
    else -> (1..lastIndex).fold(this[0]) { result, i -> result * this[i] }
}
