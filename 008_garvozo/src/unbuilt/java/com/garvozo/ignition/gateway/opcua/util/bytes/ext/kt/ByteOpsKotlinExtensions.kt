/*
 * Maps Kotlin's unsigned types onto ByteOps by converting to and from the wider signed values its
 * unsigned read and write methods use. Each scalar helper converts one value. The array readers
 * call those scalar readers at evenly spaced offsets. The array writers convert every element and
 * pass the whole array to the matching ByteOps array writer. No state is kept.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes.ext.kt

import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.readUByte(bytes: T, index: Int): UByte =
    readUnsignedByte(bytes, index).toUByte()

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.readUShort(bytes: T, index: Int): UShort =
    readUnsignedShort(bytes, index).toUShort()

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.readUInt(bytes: T, index: Int): UInt =
    readUnsignedInt(bytes, index).toUInt()

/**
 * There is no wider signed type for 64 bits, so this reads a signed long and reinterprets its
 * bits: a stored -1 comes back as 18446744073709551615.
 */
@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.readULong(bytes: T, index: Int): ULong =
    readLong(bytes, index).toULong()

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.writeUByte(value: UByte): T =
    writeUnsignedByte(value.toShort())

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.writeUShort(value: UShort): T =
    writeUnsignedShort(value.toInt())

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.writeUInt(value: UInt): T =
    writeUnsignedInt(value.toLong())

/**
 * This is the reverse reinterpretation: ULong.MAX_VALUE reaches writeLong as -1, so the same 64
 * bits are written.
 */
@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.writeULong(value: ULong): T =
    writeLong(value.toLong())

/**
 * Element i comes from index + i * element size, so index counts bytes. A length of 0 returns an
 * empty array without reading anything.
 */
@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.readUByteArray(bytes: T, index: Int, length: Int): Array<UByte> =
    Array(length) { i -> readUByte(bytes, index + i * Byte.SIZE_BYTES) }

/**
 * For example, index 10 with length 3 reads shorts at offsets 10, 12 and 14.
 */
@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.readUShortArray(bytes: T, index: Int, length: Int): Array<UShort> =
    Array(length) { i -> readUShort(bytes, index + i * Short.SIZE_BYTES) }

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.readUIntArray(bytes: T, index: Int, length: Int): Array<UInt> =
    Array(length) { i -> readUInt(bytes, index + i * Int.SIZE_BYTES) }

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.readULongArray(bytes: T, index: Int, length: Int): Array<ULong> =
    Array(length) { i -> readULong(bytes, index + i * Long.SIZE_BYTES) }

/**
 * Each UByte widens to a Short in 0..255, and the boxed Array<Short> is handed to the ByteOps
 * writer.
 */
@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.writeUByteArray(value: Array<UByte>): T =
    writeUnsignedByteArray(value.map { it.toShort() }.toTypedArray())

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.writeUShortArray(value: Array<UShort>): T =
    writeUnsignedShortArray(value.map { it.toInt() }.toTypedArray())

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.writeUIntArray(value: Array<UInt>): T =
    writeUnsignedIntArray(value.map { it.toLong() }.toTypedArray())

@ExperimentalUnsignedTypes
public fun <T> ByteOps<T>.writeULongArray(value: Array<ULong>): T =
    writeLongArray(value.map { it.toLong() }.toTypedArray())
