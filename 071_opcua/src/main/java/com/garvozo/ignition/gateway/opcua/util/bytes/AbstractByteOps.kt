/*
 * Implements every typed read and write of ByteOps on top of three hooks that subclasses supply:
 * allocate a buffer, get one byte as an Int, and set one byte. Byte order is left entirely to the
 * OrderedOps given at construction. Reads hand it a lambda that returns the byte at a relative
 * offset from the start index. Writes allocate a buffer of the value's width and hand it a setter.
 * Arrays are packed back to back, each element starting at its index times its width. Unsigned,
 * BCD and floating-point variants reuse the signed readers and writers, with only a conversion
 * added.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * Used to implement basic functionality for byte implementations that depends only on
 * write and read operations, as well as ordered ops check and write.
 */
abstract class AbstractByteOps<T>(private val orderedOps: OrderedOps) : ByteOps<T> {

    /**
     * Each writer calls this with element count times width and then sets every index from 0 up to
     * that size, so the buffer must accept all of those indices.
     */
    protected abstract fun create(size: Int): T
    /**
     * Readers take the returned Int as one byte. readUnsignedByte converts it without masking, so
     * it is unsigned only if this returns 0..255.
     */
    protected abstract fun get(bytes: T, index: Int): Int
    /**
     * Receives negative values such as -1 from writeByte, 0..255 from writeUnsignedByte, and
     * whatever OrderedOps passes, so it must accept both signed and unsigned byte values.
     */
    protected abstract fun set(bytes: T, index: Int, value: Int)

    /**
     * Any non-zero byte reads as true, not only the 1 that writeBoolean stores.
     */
    override fun readBoolean(bytes: T, index: Int): Boolean =
        get(bytes, index) != 0

    override fun readByte(bytes: T, index: Int): Byte =
        get(bytes, index).toByte()

    override fun readUnsignedByte(bytes: T, index: Int): Short =
        get(bytes, index).toShort()

    override fun readShort(bytes: T, index: Int): Short =
        orderedOps.getShortFromBytes { get(bytes, index + it) }

    /**
     * Reinterprets the signed result, so a stored -1 reads as 65535.
     */
    override fun readUnsignedShort(bytes: T, index: Int): Int =
        readShort(bytes, index).toUShort().toInt()
    /**
     * The ordered read runs first, so byte order is resolved before BCD decoding.
     */
    override fun readBcd16(bytes: T, index: Int): Short =
        readShort(bytes, index).decodeFromBcd16()

    override fun readInt(bytes: T, index: Int): Int =
        orderedOps.getIntFromBytes { get(bytes, index + it) }

    /**
     * Widens through UInt, so -1 becomes 4294967295 rather than staying negative.
     */
    override fun readUnsignedInt(bytes: T, index: Int): Long =
        readInt(bytes, index).toUInt().toLong()
    override fun readBcd32(bytes: T, index: Int): Int =
        readInt(bytes, index).decodeFromBcd32()

    override fun readLong(bytes: T, index: Int): Long =
        orderedOps.getLongFromBytes { get(bytes, index + it) }

    /**
     * Reinterprets the ordered 32-bit pattern as an IEEE float without numeric conversion.
     */
    override fun readFloat(bytes: T, index: Int): Float =
        Float.fromBits(readInt(bytes, index))

    override fun readDouble(bytes: T, index: Int): Double =
        Double.fromBits(readLong(bytes, index))


    override fun writeBoolean(value: Boolean): T =
        create(1).also {
            set(it, 0, if (value) 1 else 0)
        }

    override fun writeByte(value: Byte): T =
        create(1).also {
            set(it, 0, value.toInt())
        }

    override fun writeUnsignedByte(value: Short): T =
        create(1).also {
            set(it, 0, value.toInt())
        }

    override fun writeShort(value: Short): T =
        create(2).also { dst ->
            orderedOps.setBytesFromShort(value) { i, b -> set(dst, i, b) }
        }

    /**
     * toShort keeps only the low 16 bits. 65535 becomes -1 and produces the same bytes, while
     * 65536 loses its high bit and writes as 0.
     */
    override fun writeUnsignedShort(value: Int): T =
        writeShort(value.toShort())

    override fun writeBcd16(value: Short): T =
        writeShort(value.encodeToBcd16())

    override fun writeInt(value: Int): T =
        create(4).also { dst ->
            orderedOps.setBytesFromInt(value) { i, b -> set(dst, i, b) }
        }

    /**
     * Same truncation as writeUnsignedShort: only the low 32 bits of the Long are written.
     */
    override fun writeUnsignedInt(value: Long): T =
        writeInt(value.toInt())

    override fun writeBcd32(value: Int): T =
        writeInt(value.encodeToBcd32())

    override fun writeLong(value: Long): T =
        create(8).also { dst ->
            orderedOps.setBytesFromLong(value) { i, b -> set(dst, i, b) }
        }

    /**
     * Raw bits keep NaN payloads exactly as given, and readFloat reverses this.
     */
    override fun writeFloat(value: Float): T =
        writeInt(value.toRawBits())

    override fun writeDouble(value: Double): T =
        writeLong(value.toRawBits())


    /**
     * Element k is read at index plus width times k. A length of 0 returns an empty array without
     * calling get.
     */
    override fun readBooleanArray(bytes: T, index: Int, length: Int): Array<Boolean> =
        Array(length) { readBoolean(bytes, index + 1 * it) }

    override fun readByteArray(bytes: T, index: Int, length: Int): Array<Byte> =
        Array(length) { readByte(bytes, index + 1 * it) }

    override fun readUnsignedByteArray(bytes: T, index: Int, length: Int): Array<Short> =
        Array(length) { readUnsignedByte(bytes, index + 1 * it) }

    override fun readShortArray(bytes: T, index: Int, length: Int): Array<Short> =
        Array(length) { readShort(bytes, index + 2 * it) }

    override fun readUnsignedShortArray(bytes: T, index: Int, length: Int): Array<Int> =
        Array(length) { readUnsignedShort(bytes, index + 2 * it) }

    override fun readBcd16Array(bytes: T, index: Int, length: Int): Array<Short> =
        Array(length) { readBcd16(bytes, index + 2 * it) }

    /**
     * Example: index 10 with length 3 reads the ints starting at offsets 10, 14 and 18.
     */
    override fun readIntArray(bytes: T, index: Int, length: Int): Array<Int> =
        Array(length) { readInt(bytes, index + 4 * it) }

    override fun readUnsignedIntArray(bytes: T, index: Int, length: Int): Array<Long> =
        Array(length) { readUnsignedInt(bytes, index + 4 * it) }

    override fun readBcd32Array(bytes: T, index: Int, length: Int): Array<Int> =
        Array(length) { readBcd32(bytes, index + 4 * it) }

    override fun readLongArray(bytes: T, index: Int, length: Int): Array<Long> =
        Array(length) { readLong(bytes, index + 8 * it) }

    override fun readFloatArray(bytes: T, index: Int, length: Int): Array<Float> =
        Array(length) { readFloat(bytes, index + 4 * it) }

    override fun readDoubleArray(bytes: T, index: Int, length: Int): Array<Double> =
        Array(length) { readDouble(bytes, index + 8 * it) }


    override fun writeBooleanArray(value: Array<Boolean>): T =
        create(value.size).also { dst ->
            value.forEachIndexed { index, v -> set(dst, index, if (v) 1 else 0) }
        }

    override fun writeByteArray(value: Array<Byte>): T =
        create(value.size).also { dst ->
            value.forEachIndexed { index, v -> set(dst, index, v.toInt()) }
        }

    override fun writeUnsignedByteArray(value: Array<Short>): T =
        create(value.size).also { dst ->
            value.forEachIndexed { index, v -> set(dst, index, v.toInt()) }
        }

    /**
     * Each element is written through its own setter at an offset of 2 times its position. For
     * example, element 3 fills bytes 6 and 7 in the order OrderedOps chooses. An empty input
     * yields create(0).
     */
    override fun writeShortArray(value: Array<Short>): T =
        create(2 * value.size).also { dst ->
            value.forEachIndexed { index, v ->
                orderedOps.setBytesFromShort(v) { i, b -> set(dst, 2 * index + i, b) }
            }
        }

    /**
     * Truncates each element to 16 bits, as writeUnsignedShort does.
     */
    override fun writeUnsignedShortArray(value: Array<Int>): T =
        create(2 * value.size).also { dst ->
            value.forEachIndexed { index, v ->
                orderedOps.setBytesFromShort(v.toShort()) { i, b -> set(dst, 2 * index + i, b) }
            }
        }

    /**
     * Each element is BCD-encoded before ordering, mirroring readBcd16Array.
     */
    override fun writeBcd16Array(value: Array<Short>): T =
        create(2 * value.size).also { dst ->
            value.forEachIndexed { index, v ->
                orderedOps.setBytesFromShort(v.encodeToBcd16()) { i, b -> set(dst, 2 * index + i, b) }
            }
        }

    override fun writeIntArray(value: Array<Int>): T =
        create(4 * value.size).also { dst ->
            value.forEachIndexed { index, v ->
                orderedOps.setBytesFromInt(v) { i, b -> set(dst, 4 * index + i, b) }
            }
        }

    override fun writeUnsignedIntArray(value: Array<Long>): T =
        create(4 * value.size).also { dst ->
            value.forEachIndexed { index, v ->
                orderedOps.setBytesFromInt(v.toInt()) { i, b -> set(dst, 4 * index + i, b) }
            }
        }

    override fun writeBcd32Array(value: Array<Int>): T =
        create(4 * value.size).also { dst ->
            value.forEachIndexed { index, v ->
                orderedOps.setBytesFromInt(v.encodeToBcd32()) { i, b -> set(dst, 4 * index + i, b) }
            }
        }

    override fun writeLongArray(value: Array<Long>): T =
        create(8 * value.size).also { dst ->
            value.forEachIndexed { index, v ->
                orderedOps.setBytesFromLong(v) { i, b -> set(dst, 8 * index + i, b) }
            }
        }

    /**
     * Layout matches writeIntArray on the raw bits, so readFloatArray can decode with the same
     * 4-byte stride.
     */
    override fun writeFloatArray(value: Array<Float>): T =
        create(4 * value.size).also { dst ->
            value.forEachIndexed { index, v ->
                orderedOps.setBytesFromInt(v.toRawBits()) { i, b -> set(dst, 4 * index + i, b) }
            }
        }

    override fun writeDoubleArray(value: Array<Double>): T =
        create(8 * value.size).also { dst ->
            value.forEachIndexed { index, v ->
                orderedOps.setBytesFromLong(v.toRawBits()) { i, b -> set(dst, 8 * index + i, b) }
            }
        }


    /**
     * Includes the OrderedOps so that two instances of the same subclass with different byte
     * orders print differently.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}($orderedOps)"
    }

}
