/*
 * Converts between raw FINS byte buffers and typed values: get and getArray decode values at an
 * offset, and getBytes encodes a value for writing. Every numeric path goes through getOps, which
 * builds a ByteOps from the data type's byte-order and word-order attributes. Two types that
 * differ only in those attributes therefore decode the same bytes differently. Arrays are read
 * flat, as many elements as the product of the dimensions, then reshaped by unflatten.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.drivers.omron.fins.address.ByteOrderAttribute
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType
import com.garvozo.ignition.drivers.omron.fins.address.WordOrderAttribute
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteArrayByteOps
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readUInteger
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readULong
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readUShort

import java.nio.ByteOrder

import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

object FinsByteUtil {

  /**
   * Dispatches on the data type. Bit calls get again on its underlying type and tests one bit of
   * the result. For example, index 3 of 0x0008 gives (8 ushr 3) and 1 = 1, so true. For Float and
   * Double the bit comes from the IEEE bit pattern, not the numeric value.
   */
  fun get(
    bytes: ByteArray,
    offset: Int,
    dataType: FinsDataType,
  ): Any? = when (dataType) {
    is FinsDataType.Bool -> getOps(dataType).readBoolean(bytes, offset)
    is FinsDataType.Bcd16 -> getOps(dataType).readBcd16(bytes, offset)
    is FinsDataType.Int16 -> getOps(dataType).readShort(bytes, offset)
    is FinsDataType.UInt16 -> getOps(dataType).readUShort(bytes, offset)
    is FinsDataType.Int32 -> getOps(dataType).readInt(bytes, offset)
    is FinsDataType.Bcd32 -> getOps(dataType).readBcd32(bytes, offset)
    is FinsDataType.UInt32 -> getOps(dataType).readUInteger(bytes, offset)
    is FinsDataType.Int64 -> getOps(dataType).readLong(bytes, offset)
    is FinsDataType.UInt64 -> getOps(dataType).readULong(bytes, offset)
    is FinsDataType.Float -> getOps(dataType).readFloat(bytes, offset)
    is FinsDataType.Double -> getOps(dataType).readDouble(bytes, offset)
    is FinsDataType.Bit -> {
      // Read the underlying value and take its raw bit pattern to test the indexed bit.
      val raw = when (val v = get(bytes, offset, dataType.underlying)) {
        is UShort -> v.toLong() and 0xFFFF
        is UInt -> v.toLong() and 0xFFFF_FFFF
        is ULong -> v.toLong()
        is Float -> v.toRawBits().toLong()
        is Double -> v.toRawBits()
        is Number -> v.toLong()
        else -> throw IllegalArgumentException("not a number: $v")
      }
      (raw ushr dataType.index.toInt()) and 1 == 1L
    }

    is FinsDataType.String -> {
      // The string ends at the first NUL byte, or spans the full length if there is none.
      val length = dataType.length.toInt()
      // The slice covers exactly length bytes from offset, so nullpos is relative to offset and
      // serves directly as the byte count to decode. With length 8 and bytes 'A', 'B', 0, ...,
      // nullpos is 2 and the result is "AB".
      val nullpos = bytes.slice(offset ..< offset + length).indexOf(0)
      if (nullpos == -1) {
        String(bytes, offset, length)
      } else {
        String(bytes, offset, nullpos)
      }
    }
  }

  /**
   * Only fixed-width numeric types are accepted; Bool, Bit and String throw
   * IllegalArgumentException.
   */
  fun getArray(
    buffer: ByteArray,
    offset: Int,
    dataType: FinsDataType,
    dimensions: UIntArray,
  ): Any? {
    // The chosen reader is invoked with the buffer, offset and flat element count, so for
    // dimensions [2, 3] it reads 6 consecutive elements.
    val array = when (dataType) {
      is FinsDataType.Int16 -> FinsByteUtilGetArrayGetArrayClosure(getOps(dataType))
      is FinsDataType.UInt16 -> FinsByteUtilGetArrayGetArrayClosure2(getOps(dataType))
      is FinsDataType.Bcd16 -> FinsByteUtilGetArrayGetArrayClosure3(getOps(dataType))
      is FinsDataType.Int32 -> FinsByteUtilGetArrayGetArrayClosure4(getOps(dataType))
      is FinsDataType.UInt32 -> FinsByteUtilGetArrayGetArrayClosure5(getOps(dataType))
      is FinsDataType.Bcd32 -> Bcd32ArrayReader(getOps(dataType))
      is FinsDataType.Int64 -> LongArrayReader(getOps(dataType))
      is FinsDataType.UInt64 -> ULongArrayReader(getOps(dataType))
      is FinsDataType.Float -> FloatArrayReader(getOps(dataType))
      is FinsDataType.Double -> FinsByteUtilGetArrayGetArrayClosure10(getOps(dataType))
      else -> throw IllegalArgumentException("illegal DataType for array: $dataType")
    }(buffer, offset, dimensions.flatArrayLength().toInt())

    // Reshapes the flat result into nested arrays following dimensions, e.g. six elements into 2
    // rows of 3.
    return unflatten(array, dimensions)
  }

  /**
   * A null value is encoded as the type's zero default (false, 0 or empty string). A value of the
   * wrong runtime type throws UaException with Bad_TypeMismatch. Bit is written the same way as
   * Bool, as a whole boolean.
   */
  fun getBytes(
    value: Any?,
    dataType: FinsDataType,
  ): ByteArray = when (dataType) {
    is FinsDataType.Bit, is FinsDataType.Bool ->
      (value ?: false).let {
        if (it !is Boolean) throw UaException(StatusCodes.Bad_TypeMismatch)
        getOps(dataType).writeBoolean(it)
      }

    is FinsDataType.Int16 ->
      (value ?: 0.toShort()).let {
        if (it !is Short) throw UaException(StatusCodes.Bad_TypeMismatch)
        getOps(dataType).writeShort(it)
      }

    is FinsDataType.UInt16 ->
      (value ?: Unsigned.ushort(0)).let {
        // The check names Milo's UShort by its full class, so a Kotlin UShort fails it and throws.
        if (it !is org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort) {
          throw UaException(StatusCodes.Bad_TypeMismatch)
        }
        getOps(dataType).writeUnsignedShort(it.toInt())
      }

    is FinsDataType.Bcd16 ->
      (value ?: Unsigned.ushort(0)).let {
        if (it !is org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort) {
          throw UaException(StatusCodes.Bad_TypeMismatch)
        }
        // The Bcd16 value arrives as an unsigned Milo UShort and is narrowed to Short before BCD
        // encoding.
        getOps(dataType).writeBcd16(it.toShort())
      }

    is FinsDataType.Int32 ->
      (value ?: 0).let {
        if (it !is Int) throw UaException(StatusCodes.Bad_TypeMismatch)
        getOps(dataType).writeInt(it)
      }

    is FinsDataType.UInt32 ->
      (value ?: Unsigned.uint(0)).let {
        if (it !is UInteger) throw UaException(StatusCodes.Bad_TypeMismatch)
        // Widened to Long so values above Int.MAX_VALUE keep their magnitude.
        getOps(dataType).writeUnsignedInt(it.toLong())
      }

    is FinsDataType.Bcd32 ->
      (value ?: Unsigned.uint(0)).let {
        if (it !is UInteger) throw UaException(StatusCodes.Bad_TypeMismatch)
        getOps(dataType).writeBcd32(it.toInt())
      }

    is FinsDataType.Int64 ->
      (value ?: 0.toLong()).let {
        if (it !is Long) throw UaException(StatusCodes.Bad_TypeMismatch)
        getOps(dataType).writeLong(it)
      }

    is FinsDataType.UInt64 ->
      (value ?: Unsigned.ulong(0L)).let {
        if (it !is org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong) {
          throw UaException(StatusCodes.Bad_TypeMismatch)
        }
        getOps(dataType).writeLong(it.toLong())
      }

    is FinsDataType.Float ->
      (value ?: 0.toFloat()).let {
        if (it !is Float) throw UaException(StatusCodes.Bad_TypeMismatch)
        getOps(dataType).writeFloat(it)
      }

    is FinsDataType.Double ->
      (value ?: 0.toDouble()).let {
        if (it !is Double) throw UaException(StatusCodes.Bad_TypeMismatch)
        getOps(dataType).writeDouble(it)
      }

    is FinsDataType.String ->
      (value ?: "").let {
        if (it !is String) throw UaException(StatusCodes.Bad_TypeMismatch)
        // toByteArray encodes as UTF-8, so the length limit counts bytes, not characters.
        val bytes = it.toByteArray()
        val stringLength = dataType.length.toInt()
        // Pad with zeros or truncate to the string length rounded up to an even byte count.
        val paddedLength = stringLength + (stringLength % 2)
        // With length 5 the padded length is 6: "AB" gets four zero bytes, while "ABCDEFGH" is cut
        // to its first six bytes.
        when {
          bytes.size < paddedLength -> bytes + ByteArray(paddedLength - bytes.size)
          bytes.size == paddedLength -> bytes
          else -> bytes.sliceArray(0 until paddedLength)
        }
      }
  }

  /**
   * Missing or wrongly typed attributes fall back to the attribute defaults. Only LOW_HIGH word
   * order sets the flag passed to ByteArrayByteOps.get.
   */
  private fun getOps(dataType: FinsDataType): ByteOps<ByteArray> {
    val byteOrder =
      dataType.attributes[ByteOrderAttribute] as? ByteOrder ?: ByteOrderAttribute.default
    val wordOrder =
      dataType.attributes[WordOrderAttribute] as? WordOrderAttribute.WordOrder
        ?: WordOrderAttribute.default

    return ByteArrayByteOps.get(byteOrder, wordOrder == WordOrderAttribute.WordOrder.LOW_HIGH)
  }
}
