package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * Reads and writes primitive values, and arrays of them, from and to a byte container of type T
 * (a byte array, a ByteBuffer or a Netty ByteBuf), in the byte order the implementation was made
 * for. Reads take the index of the first byte; writes return a new container holding the value.
 *
 * Unsigned values come back widened to the next larger signed type (a byte as Short, a short as
 * Int, an int as Long); BCD values are decoded to their decimal value.
 */
interface ByteOps<T> {

    fun readBoolean(bytes: T, index: Int): Boolean
    fun readByte(bytes: T, index: Int): Byte
    /**
     * Example: the byte 0xFF reads as 255 here, where readByte gives -1.
     */
    fun readUnsignedByte(bytes: T, index: Int): Short
    fun readShort(bytes: T, index: Int): Short
    fun readUnsignedShort(bytes: T, index: Int): Int
    /**
     * Each nibble holds one decimal digit, so the digits 1, 2, 3 and 4 packed as 0x1234 decode to
     * 1234.
     */
    fun readBcd16(bytes: T, index: Int): Short
    fun readInt(bytes: T, index: Int): Int
    /**
     * An int of all ones reads as 4294967295, which needs a Long.
     */
    fun readUnsignedInt(bytes: T, index: Int): Long
    fun readBcd32(bytes: T, index: Int): Int
    fun readLong(bytes: T, index: Int): Long
    fun readFloat(bytes: T, index: Int): Float
    fun readDouble(bytes: T, index: Int): Double

    fun writeBoolean(value: Boolean): T
    fun writeByte(value: Byte): T
    /**
     * Takes the same widened type that readUnsignedByte returns, so a value read can be written
     * back unchanged.
     */
    fun writeUnsignedByte(value: Short): T
    fun writeShort(value: Short): T
    fun writeUnsignedShort(value: Int): T
    fun writeBcd16(value: Short): T
    fun writeInt(value: Int): T
    fun writeUnsignedInt(value: Long): T
    fun writeBcd32(value: Int): T
    fun writeLong(value: Long): T
    fun writeFloat(value: Float): T
    fun writeDouble(value: Double): T

    fun readBooleanArray(bytes: T, index: Int, length: Int): Array<Boolean>
    fun readByteArray(bytes: T, index: Int, length: Int): Array<Byte>
    fun readUnsignedByteArray(bytes: T, index: Int, length: Int): Array<Short>
    fun readShortArray(bytes: T, index: Int, length: Int): Array<Short>
    fun readUnsignedShortArray(bytes: T, index: Int, length: Int): Array<Int>
    fun readBcd16Array(bytes: T, index: Int, length: Int): Array<Short>
    fun readIntArray(bytes: T, index: Int, length: Int): Array<Int>
    fun readUnsignedIntArray(bytes: T, index: Int, length: Int): Array<Long>
    fun readBcd32Array(bytes: T, index: Int, length: Int): Array<Int>
    fun readLongArray(bytes: T, index: Int, length: Int): Array<Long>
    fun readFloatArray(bytes: T, index: Int, length: Int): Array<Float>
    fun readDoubleArray(bytes: T, index: Int, length: Int): Array<Double>

    fun writeBooleanArray(value: Array<Boolean>): T
    fun writeByteArray(value: Array<Byte>): T
    fun writeUnsignedByteArray(value: Array<Short>): T
    fun writeShortArray(value: Array<Short>): T
    fun writeUnsignedShortArray(value: Array<Int>): T
    fun writeBcd16Array(value: Array<Short>): T
    fun writeIntArray(value: Array<Int>): T
    fun writeUnsignedIntArray(value: Array<Long>): T
    fun writeBcd32Array(value: Array<Int>): T
    fun writeLongArray(value: Array<Long>): T
    fun writeFloatArray(value: Array<Float>): T
    fun writeDoubleArray(value: Array<Double>): T
}
