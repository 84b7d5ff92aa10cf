/*
 * Converts between the ByteOps receiver's signed read and write calls and Kotlin's unsigned types.
 * Reads narrow the ByteOps result to the unsigned type, and writes widen the unsigned value to the
 * signed type ByteOps takes. The array forms repeat the single reads at fixed byte strides, or
 * convert every element before one ByteOps array write. No state is kept between calls.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes.ext.kt

import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.readUByte(bytes: T, index: Int): UByte {
    return readUnsignedByte(bytes, index).toUByte()
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.readUShort(bytes: T, index: Int): UShort {
    return readUnsignedShort(bytes, index).toUShort()
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.readUInt(bytes: T, index: Int): UInt {
    return readUnsignedInt(bytes, index).toUInt()
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.readULong(bytes: T, index: Int): ULong {
    // The 64-bit case goes through the signed readLong, and toULong reinterprets its bits. A
    // readLong result of -1 becomes 18446744073709551615.
    return readLong(bytes, index).toULong()
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.writeUByte(value: UByte): T {
    // Widening to Short keeps the value non-negative. 200u is passed as 200, whereas toByte would
    // give -56.
    return writeUnsignedByte(value.toShort())
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.writeUShort(value: UShort): T {
    return writeUnsignedShort(value.toInt())
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.writeUInt(value: UInt): T {
    return writeUnsignedInt(value.toLong())
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.writeULong(value: ULong): T {
    // toLong reinterprets the bits the other way, so ULong.MAX_VALUE goes out as -1. This matches
    // what readULong turns back into the same ULong.
    return writeLong(value.toLong())
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.readUByteArray(bytes: T, index: Int, length: Int): Array<UByte> {
    val elementSize = 1

    return Array(length) { i -> readUByte(bytes, index + i*elementSize) }
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.readUShortArray(bytes: T, index: Int, length: Int): Array<UShort> {
    val elementSize = 2

    return Array(length) { i -> readUShort(bytes, index + i*elementSize) }
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.readUIntArray(bytes: T, index: Int, length: Int): Array<UInt> {
    val elementSize = 4

    // index is a byte offset, and elements are read back to back. With index 10 and length 3, the
    // reads are at offsets 10, 14 and 18. A length of 0 returns an empty array.
    return Array(length) { i -> readUInt(bytes, index + i*elementSize) }
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.readULongArray(bytes: T, index: Int, length: Int): Array<ULong> {
    val elementSize = 8

    return Array(length) { i -> readULong(bytes, index + i*elementSize) }
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.writeUByteArray(value: Array<UByte>): T {
    return writeUnsignedByteArray(value.map { it.toShort() }.toTypedArray())
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.writeUShortArray(value: Array<UShort>): T {
    return writeUnsignedShortArray(value.map { it.toInt() }.toTypedArray())
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.writeUIntArray(value: Array<UInt>): T {
    return writeUnsignedIntArray(value.map { it.toLong() }.toTypedArray())
}

@ExperimentalUnsignedTypes
fun <T : Any?> ByteOps<T>.writeULongArray(value: Array<ULong>): T {
    return writeLongArray(value.map { it.toLong() }.toTypedArray())
}
