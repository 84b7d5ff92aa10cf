/*
 * Converts between raw FINS memory bytes and typed values, in both directions. Single values are
 * read with get, multi-dimensional arrays with getArray, and values are written with getBytes.
 * Every path first calls getOps, which builds a ByteOps from the data type's byte-order and
 * word-order attributes, so two values of the same type can decode differently if their attributes
 * differ. An array is read as one flat run, whose length is the product of its dimensions, and is
 * then reshaped with unflatten.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType

import org.eclipse.milo.opcua.stack.core.util.ArrayUtil

import com.garvozo.ignition.drivers.omron.fins.address.ByteOrderAttribute
import com.garvozo.ignition.drivers.omron.fins.address.WordOrderAttribute
import com.garvozo.ignition.drivers.omron.fins.address.WordOrderAttribute.WordOrder
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteArrayByteOps
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readUInteger
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readUIntegerArray
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readULong
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readULongArray
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readUShort
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readUShortArray
import java.nio.ByteOrder
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong as UaULong
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort as UaUShort

/**
 * Lets any value, including null, be encoded as value.getBytes(dataType); null becomes the type's
 * zero value.
 */
fun Any?.getBytes(dataType: FinsDataType): ByteArray = FinsByteUtil.getBytes(this, dataType)

/**
 * Converts each UInt dimension to Int and hands the flat array to Milo's ArrayUtil to be nested to
 * that shape.
 */
internal fun unflatten(array: Any, dimensions: UIntArray): Any = ArrayUtil.unflatten(array, dimensions.map { i -> i.toInt() }.toIntArray())

// Product of all dimensions.
internal fun UIntArray.flatArrayLength(): UInt = when {
    // Starts from the first dimension and multiplies in the rest, so [2, 3, 4] gives 24 and a
    // single dimension gives itself; UInt multiplication wraps silently on overflow.
    isEmpty() -> throw UnsupportedOperationException("Empty array can't be reduced.")
    else -> (1..lastIndex).fold(this[0]) { result, i -> result * this[i] }
}

object FinsByteUtil {

    /**
     * Decodes one value of dataType starting at offset; numeric types map one-to-one onto ByteOps
     * reads, while Bit and String need the extra steps below.
     */
    fun get(bytes: ByteArray, offset: Int, dataType: FinsDataType): Any? = when (dataType) {
        is FinsDataType.Bit -> {
            // A Bit decodes its whole underlying value first, through a recursive call to this
            // same function.
            val byte = get(bytes, offset, dataType.underlying)

            // Widens the underlying value to a Long so any bit can be tested; floating-point
            // values use their raw IEEE bits, not their numeric value, and a non-numeric result
            // such as a String or Boolean throws.
            val v = when (byte) {
                is UShort -> byte.toLong()
                is UInt -> byte.toLong()
                is ULong -> byte.toLong()
                is Float -> byte.toRawBits().toLong()
                is Double -> byte.toRawBits()
                is Number -> byte.toLong()
                else -> throw IllegalArgumentException("not a number: $byte")
            }

            // Shifts the chosen bit down to position zero and masks it; e.g. an underlying value
            // of 5 (binary 101) with index 2 gives (5 ushr 2) and 1 = 1, so the result is true.
            v ushr dataType.index.toInt() and 1 == 1L
        }

        is FinsDataType.Bool -> getOps(dataType).readBoolean(bytes, offset)

        is FinsDataType.Int16 -> getOps(dataType).readShort(bytes, offset)
        is FinsDataType.UInt16 -> getOps(dataType).readUShort(bytes, offset)
        is FinsDataType.Bcd16 -> getOps(dataType).readBcd16(bytes, offset)

        is FinsDataType.Int32 -> getOps(dataType).readInt(bytes, offset)
        is FinsDataType.UInt32 -> getOps(dataType).readUInteger(bytes, offset)
        is FinsDataType.Bcd32 -> getOps(dataType).readBcd32(bytes, offset)

        is FinsDataType.Int64 -> getOps(dataType).readLong(bytes, offset)
        is FinsDataType.UInt64 -> getOps(dataType).readULong(bytes, offset)

        is FinsDataType.Float -> getOps(dataType).readFloat(bytes, offset)
        is FinsDataType.Double -> getOps(dataType).readDouble(bytes, offset)

        is FinsDataType.String -> {
            // The field spans length bytes from offset; slice throws if that range runs past the
            // end of bytes.
            val length = dataType.length.toInt()
            // a NUL byte within the field terminates the string early
            val zeroIndex = bytes.slice(offset until offset + length).indexOf(0x00)

            // With length 6 and bytes "AB", NUL, "CDE", zeroIndex is 2 and the result is "AB";
            // with no NUL, all six bytes are decoded as UTF-8.
            if (zeroIndex == -1) {
                String(bytes, offset, length)
            } else {
                String(bytes, offset, zeroIndex)
            }
        }
    }

    /**
     * Bit, Bool and String types are rejected here; only numeric types can be read as arrays.
     */
    fun getArray(
        buffer: ByteArray,
        offset: Int,
        dataType: FinsDataType,
        dimensions: UIntArray
    ): Any? {

        val f: (ByteArray, Int, Int) -> Array<*> = when (dataType) {
            is FinsDataType.Int16 -> getOps(dataType)::readShortArray
            is FinsDataType.UInt16 -> getOps(dataType)::readUShortArray
            is FinsDataType.Bcd16 -> getOps(dataType)::readBcd16Array

            is FinsDataType.Int32 -> getOps(dataType)::readIntArray
            is FinsDataType.UInt32 -> getOps(dataType)::readUIntegerArray
            is FinsDataType.Bcd32 -> getOps(dataType)::readBcd32Array

            is FinsDataType.Int64 -> getOps(dataType)::readLongArray
            is FinsDataType.UInt64 -> getOps(dataType)::readULongArray

            is FinsDataType.Float -> getOps(dataType)::readFloatArray
            is FinsDataType.Double -> getOps(dataType)::readDoubleArray

            else -> throw IllegalArgumentException("illegal DataType for array: $dataType")
        }

        // Dimensions [2, 3] read six consecutive elements from offset; an empty dimensions array
        // throws from flatArrayLength.
        val array = f.invoke(buffer, offset, dimensions.flatArrayLength().toInt())
        return unflatten(array, dimensions)
    }

    /**
     * Converts the provided value to a byte array, given the provided [dataType].
     * @param value value to convert to a [ByteArray]; `null` is encoded as the type's zero value
     * @param dataType [FinsDataType] containing information about the encoding of [value]
     * @return the [ByteArray] representation of [value] as encoded by [dataType]
     */
    fun getBytes(value: Any?, dataType: FinsDataType): ByteArray = when(dataType) {
        is FinsDataType.Bit, is FinsDataType.Bool -> getOps(dataType).writeBoolean((value ?: false) as? Boolean ?: throw UaException(StatusCodes.Bad_TypeMismatch))

        is FinsDataType.Int16 -> getOps(dataType).writeShort((value ?: 0.toShort()) as? Short ?: throw UaException(StatusCodes.Bad_TypeMismatch))
        is FinsDataType.UInt16 -> getOps(dataType).writeUnsignedShort(((value ?: Unsigned.ushort(0)) as? UaUShort ?: throw UaException(StatusCodes.Bad_TypeMismatch)).toInt())
        is FinsDataType.Bcd16 -> getOps(dataType).writeBcd16(((value ?: Unsigned.ushort(0)) as? UaUShort ?: throw UaException(StatusCodes.Bad_TypeMismatch)).toShort())

        is FinsDataType.Int32 -> getOps(dataType).writeInt((value ?: 0) as? Int ?: throw UaException(StatusCodes.Bad_TypeMismatch))
        is FinsDataType.UInt32 -> getOps(dataType).writeUnsignedInt(((value ?: Unsigned.uint(0)) as? UInteger ?: throw UaException(StatusCodes.Bad_TypeMismatch)).toLong())
        is FinsDataType.Bcd32 -> getOps(dataType).writeBcd32(((value ?: Unsigned.uint(0)) as? UInteger ?: throw UaException(StatusCodes.Bad_TypeMismatch)).toInt())

        is FinsDataType.Int64 -> getOps(dataType).writeLong((value ?: 0L) as? Long ?: throw UaException(StatusCodes.Bad_TypeMismatch))
        is FinsDataType.UInt64 -> getOps(dataType).writeLong(((value ?: Unsigned.ulong(0L)) as? UaULong ?: throw UaException(StatusCodes.Bad_TypeMismatch)).toLong())

        is FinsDataType.Float -> getOps(dataType).writeFloat((value ?: 0.0f) as? Float ?: throw UaException(StatusCodes.Bad_TypeMismatch))
        is FinsDataType.Double -> getOps(dataType).writeDouble((value ?: 0.0) as? Double ?: throw UaException(StatusCodes.Bad_TypeMismatch))

        is FinsDataType.String -> {
            // As in every branch above, only the exact expected type is accepted, so anything
            // other than a String fails with Bad_TypeMismatch; the text is encoded as UTF-8.
            val bytes = ((value ?: "") as? String ?: throw UaException(StatusCodes.Bad_TypeMismatch)).toByteArray()
            val stringLength = dataType.length.toInt()
            // pad odd lengths up to a whole word
            val requiredLength = stringLength + (stringLength % 2)

            // With length 5 the field is 6 bytes, so "ABC" is zero-padded to 6 bytes and
            // "ABCDEFGH" is cut to "ABCDEF"; the result always has exactly requiredLength bytes.
            if (bytes.size < requiredLength)
                bytes + ByteArray(requiredLength - bytes.size)
            else if (bytes.size == requiredLength)
                bytes
            else
                bytes.sliceArray(0 until requiredLength)
        }
    }


    /**
     * A missing or wrongly typed attribute falls back to that attribute's default, so a type with
     * no attributes still gets a ByteOps.
     */
    private fun getOps(dataType: FinsDataType): ByteOps<ByteArray> {
        val byteOrder = dataType.attributes[ByteOrderAttribute] as? ByteOrder ?: ByteOrderAttribute.getDefault()
        val wordOrder = dataType.attributes[WordOrderAttribute] as? WordOrder ?: WordOrderAttribute.getDefault()

        // The second argument is true only for LOW_HIGH word order; every other WordOrder passes
        // false.
        return ByteArrayByteOps.get(byteOrder, wordOrder == WordOrder.LOW_HIGH)
    }

}
