/*
 * Converts between the ByteOps receiver's signed read and write calls and the unsigned classes of
 * the Eclipse Milo OPC UA stack. Reads pass the ByteOps result through Milo's Unsigned factory
 * methods. Writes unwrap with toShort, toInt or toLong before calling the signed ByteOps writers.
 * The array variants step through elements by their byte width, or convert each element before a
 * single array write. Nothing is cached between calls.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua

import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

fun <T : Any?> ByteOps<T>.readUByte(bytes: T, index: Int): UByte {
    return Unsigned.ubyte(readUnsignedByte(bytes, index))
}

fun <T : Any?> ByteOps<T>.readUShort(bytes: T, index: Int): UShort {
    return Unsigned.ushort(readUnsignedShort(bytes, index))
}

fun <T : Any?> ByteOps<T>.readUInteger(bytes: T, index: Int): UInteger {
    return Unsigned.uint(readUnsignedInt(bytes, index))
}

fun <T : Any?> ByteOps<T>.readULong(bytes: T, index: Int): ULong {
    // Unlike the narrower widths, the 64-bit read goes through the signed readLong. Its result is
    // handed to Unsigned.ulong unchanged.
    return Unsigned.ulong(readLong(bytes, index))
}

fun <T : Any?> ByteOps<T>.writeUByte(value: UByte): T {
    return writeUnsignedByte(value.toShort())
}

fun <T : Any?> ByteOps<T>.writeUShort(value: UShort): T {
    return writeUnsignedShort(value.toInt())
}

fun <T : Any?> ByteOps<T>.writeUInteger(value: UInteger): T {
    return writeUnsignedInt(value.toLong())
}

fun <T : Any?> ByteOps<T>.writeULong(value: ULong): T {
    return writeLong(value.toLong())
}

fun <T : Any?> ByteOps<T>.readUByteArray(bytes: T, index: Int, length: Int): Array<UByte> {
    val elementSize = 1

    return Array(length) { i -> readUByte(bytes, index + i*elementSize) }
}

fun <T : Any?> ByteOps<T>.readUShortArray(bytes: T, index: Int, length: Int): Array<UShort> {
    val elementSize = 2

    return Array(length) { i -> readUShort(bytes, index + i*elementSize) }
}

fun <T : Any?> ByteOps<T>.readUIntegerArray(bytes: T, index: Int, length: Int): Array<UInteger> {
    val elementSize = 4

    // Elements are read 4 bytes apart, starting at index. With index 0 and length 2, the reads are
    // at offsets 0 and 4, and each result is wrapped as a UInteger.
    return Array(length) { i -> readUInteger(bytes, index + i*elementSize) }
}

fun <T : Any?> ByteOps<T>.readULongArray(bytes: T, index: Int, length: Int): Array<ULong> {
    val elementSize = 8

    return Array(length) { i -> readULong(bytes, index + i*elementSize) }
}

fun <T : Any?> ByteOps<T>.writeUByteArray(value: Array<UByte>): T {
    return writeUnsignedByteArray(value.map { u -> u.toShort() }.toTypedArray())
}

fun <T : Any?> ByteOps<T>.writeUShortArray(value: Array<UShort>): T {
    return writeUnsignedShortArray(value.map { u -> u.toInt() }.toTypedArray())
}

fun <T : Any?> ByteOps<T>.writeUIntegerArray(value: Array<UInteger>): T {
    // Each UInteger is widened to Long, so values above Int.MAX_VALUE, such as 4000000000, reach
    // writeUnsignedInt as positive numbers.
    return writeUnsignedIntArray(value.map { u -> u.toLong() }.toTypedArray())
}

fun <T : Any?> ByteOps<T>.writeULongArray(value: Array<ULong>): T {
    return writeLongArray(value.map { u -> u.toLong() }.toTypedArray())
}
