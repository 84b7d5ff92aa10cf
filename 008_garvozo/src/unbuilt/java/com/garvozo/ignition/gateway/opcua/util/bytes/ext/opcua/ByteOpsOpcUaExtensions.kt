/*
 * Maps Milo's OPC UA unsigned classes onto ByteOps. Values are built with the Unsigned factory
 * methods and unpacked with shortValue, intValue and longValue. Scalar helpers convert one value.
 * Array readers step through the buffer by element size, and array writers unpack every element
 * before calling the ByteOps array writer. Nothing is cached between calls.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua

import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

public fun <T> ByteOps<T>.readUByte(bytes: T, index: Int): UByte =
    Unsigned.ubyte(readUnsignedByte(bytes, index))

public fun <T> ByteOps<T>.readUShort(bytes: T, index: Int): UShort =
    Unsigned.ushort(readUnsignedShort(bytes, index))

public fun <T> ByteOps<T>.readUInteger(bytes: T, index: Int): UInteger =
    Unsigned.uint(readUnsignedInt(bytes, index))

/**
 * There is no wider signed type for 64 bits, so the raw value comes from readLong and is passed as
 * a long to Unsigned.ulong.
 */
public fun <T> ByteOps<T>.readULong(bytes: T, index: Int): ULong =
    Unsigned.ulong(readLong(bytes, index))

public fun <T> ByteOps<T>.writeUByte(value: UByte): T =
    writeUnsignedByte(value.shortValue())

public fun <T> ByteOps<T>.writeUShort(value: UShort): T =
    writeUnsignedShort(value.intValue())

public fun <T> ByteOps<T>.writeUInteger(value: UInteger): T =
    writeUnsignedInt(value.longValue())

public fun <T> ByteOps<T>.writeULong(value: ULong): T =
    writeLong(value.longValue())

/**
 * Offsets advance by Byte.SIZE_BYTES, so index 4 with length 3 reads bytes 4, 5 and 6. A zero
 * length reads nothing.
 */
public fun <T> ByteOps<T>.readUByteArray(bytes: T, index: Int, length: Int): Array<UByte> =
    Array(length) { i -> readUByte(bytes, index + i * Byte.SIZE_BYTES) }

public fun <T> ByteOps<T>.readUShortArray(bytes: T, index: Int, length: Int): Array<UShort> =
    Array(length) { i -> readUShort(bytes, index + i * Short.SIZE_BYTES) }

/**
 * Each UInteger takes Int.SIZE_BYTES, which is 4, so element i starts at index + 4 * i.
 */
public fun <T> ByteOps<T>.readUIntegerArray(bytes: T, index: Int, length: Int): Array<UInteger> =
    Array(length) { i -> readUInteger(bytes, index + i * Int.SIZE_BYTES) }

public fun <T> ByteOps<T>.readULongArray(bytes: T, index: Int, length: Int): Array<ULong> =
    Array(length) { i -> readULong(bytes, index + i * Long.SIZE_BYTES) }

/**
 * map builds an intermediate list, and toTypedArray turns it into the Array<Short> that
 * writeUnsignedByteArray receives.
 */
public fun <T> ByteOps<T>.writeUByteArray(value: Array<UByte>): T =
    writeUnsignedByteArray(value.map { it.shortValue() }.toTypedArray())

public fun <T> ByteOps<T>.writeUShortArray(value: Array<UShort>): T =
    writeUnsignedShortArray(value.map { it.intValue() }.toTypedArray())

public fun <T> ByteOps<T>.writeUIntegerArray(value: Array<UInteger>): T =
    writeUnsignedIntArray(value.map { it.longValue() }.toTypedArray())

public fun <T> ByteOps<T>.writeULongArray(value: Array<ULong>): T =
    writeLongArray(value.map { it.longValue() }.toTypedArray())
