/*
 * Converts primitive values, and arrays of them, to and from any byte container type. Subclasses
 * supply only three operations: making a zeroed container, and getting or setting one byte.
 * Multi-byte integers go through OrderedOps. The class hands it a callback bound to get or set at
 * an offset, so byte order is decided entirely by that object. Unsigned, BCD and floating-point
 * values reuse the signed short, int and long conversions, either by reinterpreting bits or by
 * encoding before writing. Array methods advance the offset by element width and fill one
 * container sized width times count.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * An abstract implementation of a [ByteOps] of an arbitrary byte container type [T] to/from
 * primitive types and [arrays of primitive types][Array].
 *
 * @param T the type of the byte container.
 * @property orderedOps [OrderedOps] instance that knows how to encode/decode bytes to/from integer types.
 * */
abstract class AbstractByteOps<T>(
  private val orderedOps: OrderedOps
) : ByteOps<T> {

  /**
   * Creates a zeroed-out byte container of type [T] of length [size].
   * */
  protected abstract fun create(size: Int): T

  /**
   * Get the byte at [index] from given byte container [bytes].
   *
   * @return an [Int] in the interval `[0, 256)`.
   * */
  protected abstract operator fun get(bytes: T, index: Int): Int

  /**
   * Set [byte] at [index] in given byte container [bytes].
   *
   * @param byte an [Int] in the interval `[0, 256)`.
   * */
  protected abstract operator fun set(bytes: T, index: Int, byte: Int)

  override fun readBoolean(bytes: T, index: Int): Boolean {
    // Any nonzero byte counts as true, not only 1.
    return get(bytes, index + 0) != 0
  }

  override fun readByte(bytes: T, index: Int): Byte {
    // get yields 0..255, and toByte wraps the upper half to negatives: 200 becomes -56.
    return get(bytes, index + 0).toByte()
  }

  override fun readUnsignedByte(bytes: T, index: Int): Short {
    // No sign extension happens here, so 200 stays 200 as a Short.
    return get(bytes, index + 0).toShort()
  }

  override fun readShort(bytes: T, index: Int): Short {
    // The callback receives an offset j relative to index, and OrderedOps decides which j carries
    // which significance.
    return orderedOps.getShortFromBytes { j -> get(bytes, index + j) }
  }

  override fun readUnsignedShort(bytes: T, index: Int): Int {
    // The signed bits are reinterpreted as unsigned: a stored 0xFFFF reads as -1 from readShort,
    // then as 65535 here.
    return readShort(bytes, index).toUShort().toInt()
  }

  override fun readBcd16(bytes: T, index: Int): Short {
    // The 16-bit pattern is assembled in the configured byte order first, and only then passed to
    // decodeFromBcd16.
    return readShort(bytes, index).decodeFromBcd16()
  }

  override fun readInt(bytes: T, index: Int): Int {
    return orderedOps.getIntFromBytes { j -> get(bytes, index + j) }
  }

  override fun readUnsignedInt(bytes: T, index: Int): Long {
    // Going through UInt avoids sign extension: -1 becomes 4294967295L rather than -1L.
    return readInt(bytes, index).toUInt().toLong()
  }

  override fun readBcd32(bytes: T, index: Int): Int {
    return readInt(bytes, index).decodeFromBcd32()
  }

  override fun readLong(bytes: T, index: Int): Long {
    return orderedOps.getLongFromBytes { j -> get(bytes, index + j) }
  }

  override fun readFloat(bytes: T, index: Int): Float {
    // fromBits reinterprets the 32 bits as an IEEE 754 float instead of converting the integer
    // value numerically.
    return Float.fromBits(readInt(bytes, index))
  }

  override fun readDouble(bytes: T, index: Int): Double {
    return Double.fromBits(readLong(bytes, index))
  }

  override fun writeBoolean(value: Boolean): T {
    return create(1).also {
      set(it, 0, if (value) 1 else 0)
    }
  }

  override fun writeByte(value: Byte): T {
    return create(1).also {
      set(it, 0, value.toInt())
    }
  }

  override fun writeUnsignedByte(value: Short): T {
    return create(1).also {
      set(it, 0, value.toInt())
    }
  }

  override fun writeShort(value: Short): T {
    return create(2).also {
      // OrderedOps calls the lambda once per byte with the target position inside the new 2-byte
      // container.
      orderedOps.setBytesFromShort(value) { index, byte -> set(it, index, byte) }
    }
  }

  override fun writeUnsignedShort(value: Int): T {
    // toShort keeps only the low 16 bits: 65535 becomes -1, which has the same bytes as 0xFFFF.
    return writeShort(value.toShort())
  }

  override fun writeBcd16(value: Short): T {
    // The value is encoded before writing, so byte order applies to the encoded pattern, mirroring
    // readBcd16.
    return writeShort(value.encodeToBcd16())
  }

  override fun writeInt(value: Int): T {
    return create(4).also {
      orderedOps.setBytesFromInt(value) { index, byte -> set(it, index, byte) }
    }
  }

  override fun writeUnsignedInt(value: Long): T {
    // Only the low 32 bits survive toInt: 4294967295 becomes -1, which is written as four 0xFF
    // bytes.
    return writeInt(value.toInt())
  }

  override fun writeBcd32(value: Int): T {
    return writeInt(value.encodeToBcd32())
  }

  override fun writeLong(value: Long): T {
    return create(8).also {
      orderedOps.setBytesFromLong(value) { index, byte -> set(it, index, byte) }
    }
  }

  override fun writeFloat(value: Float): T {
    // toRawBits keeps the exact bit pattern, including NaN payloads, so readFloat returns the same
    // bits.
    return writeInt(value.toRawBits())
  }

  override fun writeDouble(value: Double): T {
    return writeLong(value.toRawBits())
  }


  override fun readBooleanArray(bytes: T, index: Int, length: Int): Array<Boolean> {
    // Element i is read at index + i * width, and a length of 0 yields an empty array without
    // touching the container.
    return Array(length) { i -> readBoolean(bytes, index + i * 1) }
  }

  override fun readByteArray(bytes: T, index: Int, length: Int): Array<Byte> {
    return Array(length) { i -> readByte(bytes, index + i * 1) }
  }

  override fun readUnsignedByteArray(bytes: T, index: Int, length: Int): Array<Short> {
    return Array(length) { i -> readUnsignedByte(bytes, index + i * 1) }
  }

  override fun readShortArray(bytes: T, index: Int, length: Int): Array<Short> {
    // The stride is 2, so index 10 with length 3 reads shorts at offsets 10, 12 and 14; this
    // method does no bounds check itself.
    return Array(length) { i -> readShort(bytes, index + i * 2) }
  }

  override fun readUnsignedShortArray(bytes: T, index: Int, length: Int): Array<Int> {
    return Array(length) { i -> readUnsignedShort(bytes, index + i * 2) }
  }

  override fun readBcd16Array(bytes: T, index: Int, length: Int): Array<Short> {
    return Array(length) { i -> readBcd16(bytes, index + i * 2) }
  }

  override fun readIntArray(bytes: T, index: Int, length: Int): Array<Int> {
    return Array(length) { i -> readInt(bytes, index + i * 4) }
  }

  override fun readUnsignedIntArray(bytes: T, index: Int, length: Int): Array<Long> {
    return Array(length) { i -> readUnsignedInt(bytes, index + i * 4) }
  }

  override fun readBcd32Array(bytes: T, index: Int, length: Int): Array<Int> {
    return Array(length) { i -> readBcd32(bytes, index + i * 4) }
  }

  override fun readLongArray(bytes: T, index: Int, length: Int): Array<Long> {
    // The stride is 8 for longs and, further down, doubles.
    return Array(length) { i -> readLong(bytes, index + i * 8) }
  }

  override fun readFloatArray(bytes: T, index: Int, length: Int): Array<Float> {
    return Array(length) { i -> readFloat(bytes, index + i * 4) }
  }

  override fun readDoubleArray(bytes: T, index: Int, length: Int): Array<Double> {
    return Array(length) { i -> readDouble(bytes, index + i * 8) }
  }


  override fun writeBooleanArray(value: Array<Boolean>): T {
    // Booleans take one byte each, stored as 1 or 0.
    return create(value.size).also { bytes ->
      value.forEachIndexed { index, boolean -> set(bytes, index, if (boolean) 1 else 0) }
    }
  }

  override fun writeByteArray(value: Array<Byte>): T {
    return create(value.size).also { bytes ->
      value.forEachIndexed { index, byte -> set(bytes, index, byte.toInt()) }
    }
  }

  override fun writeUnsignedByteArray(value: Array<Short>): T {
    return create(value.size).also { bytes ->
      value.forEachIndexed { index, ubyte -> set(bytes, index, ubyte.toInt()) }
    }
  }

  override fun writeShortArray(value: Array<Short>): T {
    // One shared container holds every element. Element k's bytes go to k * 2 + i, where
    // OrderedOps supplies i, so element 2 fills offsets 4 and 5.
    return create(2 * value.size).also { bytes ->
      value.forEachIndexed { index, short ->
        orderedOps.setBytesFromShort(short) { i, byte -> set(bytes, index * 2 + i, byte) }
      }
    }
  }

  override fun writeUnsignedShortArray(value: Array<Int>): T {
    // Each element is truncated to its low 16 bits, as in writeUnsignedShort.
    return create(2 * value.size).also { bytes ->
      value.forEachIndexed { index, ushort ->
        orderedOps.setBytesFromShort(ushort.toShort()) { i, byte -> set(bytes, index * 2 + i, byte) }
      }
    }
  }

  override fun writeBcd16Array(value: Array<Short>): T {
    return create(2 * value.size).also { bytes ->
      value.forEachIndexed { index, bcd16 ->
        orderedOps.setBytesFromShort(bcd16.encodeToBcd16()) { i, byte -> set(bytes, index * 2 + i, byte) }
      }
    }
  }

  override fun writeIntArray(value: Array<Int>): T {
    return create(4 * value.size).also { bytes ->
      value.forEachIndexed { index, int ->
        orderedOps.setBytesFromInt(int) { i, byte -> set(bytes, index * 4 + i, byte) }
      }
    }
  }

  override fun writeUnsignedIntArray(value: Array<Long>): T {
    return create(4 * value.size).also { bytes ->
      value.forEachIndexed { index, uint ->
        orderedOps.setBytesFromInt(uint.toInt()) { i, byte -> set(bytes, index * 4 + i, byte) }
      }
    }
  }

  override fun writeBcd32Array(value: Array<Int>): T {
    // Here the lambda parameter named int is the byte container, not an element value.
    return create(4 * value.size).also { int ->
      value.forEachIndexed { index, bcd32 ->
        orderedOps.setBytesFromInt(bcd32.encodeToBcd32()) { i, byte -> set(int, index * 4 + i, byte) }
      }
    }
  }

  override fun writeLongArray(value: Array<Long>): T {
    return create(8 * value.size).also { bytes ->
      value.forEachIndexed { index, long ->
        orderedOps.setBytesFromLong(long) { i, byte -> set(bytes, index * 8 + i, byte) }
      }
    }
  }

  override fun writeFloatArray(value: Array<Float>): T {
    // Each element is written with the same raw bits that writeFloat would produce.
    return create(4 * value.size).also { bytes ->
      value.forEachIndexed { index, float ->
        orderedOps.setBytesFromInt(float.toRawBits()) { i, byte -> set(bytes, index * 4 + i, byte) }
      }
    }
  }

  override fun writeDoubleArray(value: Array<Double>): T {
    return create(8 * value.size).also { bytes ->
      value.forEachIndexed { index, double ->
        orderedOps.setBytesFromLong(double.toRawBits()) { i, byte -> set(bytes, index * 8 + i, byte) }
      }
    }
  }


  override fun toString(): String {
    // Including orderedOps lets two instances of the same subclass that differ only in byte
    // ordering be told apart.
    return "${this::class.java.simpleName}($orderedOps)"
  }

}
