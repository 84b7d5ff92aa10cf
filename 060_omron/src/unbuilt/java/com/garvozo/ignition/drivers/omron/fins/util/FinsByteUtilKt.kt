/*
 * Helpers for FinsByteUtil: an extension form of getBytes and conversion between flat and shaped
 * arrays.
 */
@file:JvmName("FinsByteUtilKt")

package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType

import org.eclipse.milo.opcua.stack.core.util.ArrayUtil

fun Any?.getBytes(
  dataType: FinsDataType,
) = FinsByteUtil.getBytes(this, dataType)

internal fun unflatten(
  array: Any,
  dimensions: UIntArray,
): Any = ArrayUtil.unflatten(array, dimensions.map { it.toInt() }.toIntArray())

/**
 * [2, 3] gives 6; an empty array makes reduce throw.
 */
internal fun UIntArray.flatArrayLength(): UInt = reduce(UInt::times)
