@file:JvmName("FinsDataTypeKt")

package com.garvozo.ignition.drivers.omron.fins.address

import org.eclipse.milo.opcua.stack.core.BuiltinDataType

/**
 * Returns true iff this value's class type matches the class of the [other] passed in.
 */
fun FinsDataType.isA(other: FinsDataType): Boolean = this::class == other::class

/**
 * Returns the size of the [FinsDataType] in bytes.
 */
fun FinsDataType.size(): UInt = when (this) {
    is FinsDataType.Bit -> underlying.size()
    is FinsDataType.Bool -> 1u
    is FinsDataType.Bcd16, is FinsDataType.Int16, is FinsDataType.UInt16 -> 2u
    is FinsDataType.Bcd32, is FinsDataType.Int32, is FinsDataType.UInt32 -> 4u
    is FinsDataType.Int64, is FinsDataType.UInt64 -> 8u
    is FinsDataType.Float -> 4u
    is FinsDataType.Double -> 8u
    is FinsDataType.String -> length.toUInt()
}

/**
 * Returns the [BuiltinDataType] equivalent for this [FinsDataType].
 */
fun FinsDataType.toBuiltinDataType(): BuiltinDataType = when (this) {
    is FinsDataType.Bit -> BuiltinDataType.Boolean
    is FinsDataType.Bool -> BuiltinDataType.Boolean
    is FinsDataType.Bcd16 -> BuiltinDataType.UInt16
    is FinsDataType.Bcd32 -> BuiltinDataType.UInt32
    is FinsDataType.Int16 -> BuiltinDataType.Int16
    is FinsDataType.Int32 -> BuiltinDataType.Int32
    is FinsDataType.Int64 -> BuiltinDataType.Int64
    is FinsDataType.UInt16 -> BuiltinDataType.UInt16
    is FinsDataType.UInt32 -> BuiltinDataType.UInt32
    is FinsDataType.UInt64 -> BuiltinDataType.UInt64
    is FinsDataType.Float -> BuiltinDataType.Float
    is FinsDataType.Double -> BuiltinDataType.Double
    is FinsDataType.String -> BuiltinDataType.String
}
