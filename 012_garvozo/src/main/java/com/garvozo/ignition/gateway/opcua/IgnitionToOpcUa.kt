/*
 * Turns a value from Ignition into a Milo Variant for a node, driven by the node's data type,
 * value rank and array dimensions. ignitionToOpcUa looks up the Java backing class of the data
 * type once, decides from the value rank whether the value is read as one scalar or as a sequence,
 * and hands each scalar to ignitionToOpcUaScalar. ignitionToOpcUaScalar picks its conversion by
 * that backing class and uses number to reduce numeric input to a Number. The object keeps no
 * state between calls.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.document.DocumentArray
import com.garvozo.ignition.common.document.DocumentElement
import com.garvozo.ignition.common.document.DocumentPrimitive
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonParser
import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeAttributes
import com.garvozo.ignition.gateway.opcua.json.JsonStruct

import java.lang.reflect.Array
import java.util.Date

import org.eclipse.milo.opcua.sdk.core.typetree.DataTypeTree
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.Matrix
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil

/**
 * Converts an Ignition value (scalar, Java array, List, DocumentArray or JSON) into the Variant a
 * node of the given data type, value rank and array dimensions takes. The inverse of
 * OpcUaToIgnition. Throws when the value cannot be converted.
 */
internal object IgnitionToOpcUa {

    fun ignitionToOpcUa(
        value: Any?,
        context: EncodingContext,
        attributes: DataTypeAttributes,
        dataTypeTree: DataTypeTree,
    ): Variant {
        // A null value becomes the null Variant before the data type is looked up, so null
        // converts even when the data type id is unknown.
        if (value == null) return Variant.NULL_VALUE

        val dataTypeId = attributes.dataTypeId
        // The backing class is used twice: as the element class of the array built below and as
        // the key that picks the scalar conversion.
        val backingClass = dataTypeTree.getBackingClass(dataTypeId)
            ?: throw UaException(StatusCodes.Bad_DataTypeIdUnknown, "unknown data type: $dataTypeId")

        // A value rank of -1 (or none) means scalar; any other rank takes array values.
        val scalar = attributes.valueRank == null || attributes.valueRank == -1

        // For array ranks this pairs the element count with a getter by index. Text counts as a
        // JSON array only when it starts with "[" after leading whitespace, so " [1,2]" yields
        // length 2. Any other value gives null and is converted as one scalar.
        val array: Pair<Int, (Int) -> Any>? = if (scalar) null else when {
            value.javaClass.isArray -> Array.getLength(value) to ArrayElementGetter(value)
            value is List<*> -> value.size to ListElementGetter(value)
            value is DocumentArray -> value.size() to DocumentArrayElementGetter(value)
            value is JsonArray -> value.size() to JsonArrayElementGetter(value)
            value is String && value.trimStart().startsWith("[") ->
                JsonParser.parseString(value).asJsonArray.let { it.size() to ParsedJsonArrayElementGetter(it) }
            else -> null
        }

        if (array == null) {
            // Reached for scalar ranks and for array ranks given a non-sequence value, so a single
            // number written to an array node becomes a scalar Variant.
            return Variant(ignitionToOpcUaScalar(value, backingClass, context, attributes, dataTypeTree))
        }

        val (length, element) = array
        // The array's element class is the backing class, so each converted element must be an
        // instance of it or Array.set throws IllegalArgumentException.
        val flat = Array.newInstance(backingClass, length)
        for (i in 0 until length) {
            Array.set(flat, i, ignitionToOpcUaScalar(element(i), backingClass, context, attributes, dataTypeTree))
        }

        // Restore the declared dimensions of multi-dimensional values.
        val dimensions = attributes.arrayDimensions?.map { it.toInt() }?.map(UnboxDimensionLength)
        // With declared dimensions [2, 3] the six flat values are reshaped into a 2 by 3 Matrix.
        // One or no declared dimension leaves the flat array.
        return if (dimensions != null && dimensions.size > 1) {
            Variant.ofMatrix(Matrix(ArrayUtil.unflatten(flat, dimensions.toIntArray())))
        } else {
            Variant(flat)
        }
    }

    private fun ignitionToOpcUaScalar(
        value: Any?,
        backingClass: Class<*>,
        context: EncodingContext,
        attributes: DataTypeAttributes,
        dataTypeTree: DataTypeTree,
    ): Any? {
        // A DocumentPrimitive is unwrapped to a boolean, number or string so the branches below
        // only see plain values. A null element stays null in the array.
        val v: Any = when (value) {
            null -> return null
            is DocumentPrimitive -> when {
                value.isBoolean -> value.asBoolean
                value.isNumber -> value.asNumber
                else -> value.asString
            }
            else -> value
        }

        return when (backingClass) {
            // A Number is read as milliseconds since the epoch. Any value that is neither a Date
            // nor a Number goes through TypeUtilities.toDate.
            DateTime::class.java -> when (v) {
                is Date -> DateTime(v)
                is Number -> DateTime(Date(v.toLong()))
                else -> DateTime(TypeUtilities.toDate(v))
            }

            // Document values are written as their JSON text. Everything else uses toString.
            String::class.java -> (v as? DocumentElement)?.toJsonElement()?.toString() ?: v.toString()

            Boolean::class.javaObjectType -> TypeUtilities.coerce(v, backingClass)

            // Narrowing Number conversions truncate; booleans become 1 or 0.
            Byte::class.javaObjectType -> number(v).toByte()
            // For example 70000 becomes the Short 4464 (70000 - 65536), and 2.9 becomes the Int 2.
            Short::class.javaObjectType -> number(v).toShort()
            Int::class.javaObjectType -> number(v).toInt()
            Long::class.javaObjectType -> number(v).toLong()
            Float::class.javaObjectType -> number(v).toFloat()
            Double::class.javaObjectType -> number(v).toDouble()

            // The unsigned factories throw on out-of-range input, e.g. a negative number.
            UByte::class.java -> Unsigned.ubyte(number(v).toShort())
            // The number is first narrowed to the next wider signed type, then checked by the
            // factory, so 65535 gives UShort 65535.
            UShort::class.java -> Unsigned.ushort(number(v).toInt())
            UInteger::class.java -> Unsigned.uint(number(v).toLong())
            ULong::class.java -> Unsigned.ulong(number(v).toLong())

            // A ByteArray is wrapped as is. Any other array has each element narrowed from Number
            // to a byte, so [1, 255] becomes bytes 1 and -1. Non-array values pass through
            // unchanged.
            ByteString::class.java -> when {
                v is ByteArray -> ByteString.of(v)
                v.javaClass.isArray -> ByteString.of(
                    ByteArray(Array.getLength(v)) { i -> (Array.get(v, i) as Number).toByte() }
                )
                else -> v
            }

            // Structures come as JSON (a Document, a JsonElement or JSON text) and are encoded with
            // the codec registered for their data type.
            ExtensionObject::class.java -> {
                // The DataType pairs with the JSON in a JsonStruct, and ExtensionObject.encode
                // uses the context to reach the codec for that type. The JSON must be an object,
                // because asJsonObject rejects arrays and primitives.
                val dataType = dataTypeTree.getDataType(attributes.dataTypeId)
                    ?: throw UaException(StatusCodes.Bad_DataTypeIdUnknown, "unknown data type: ${attributes.dataTypeId}")
                val json: JsonElement = when (v) {
                    is DocumentElement -> v.toJsonElement()
                    is JsonElement -> v
                    else -> JsonParser.parseString(v.toString())
                }
                ExtensionObject.encode(context, JsonStruct(dataType, json.asJsonObject))
            }

            else -> TypeUtilities.coerce(v, backingClass)
        }
    }

    /**
     * Booleans map to 1 or 0, and all other non-Number values are coerced to a Double by
     * TypeUtilities.
     */
    private fun number(v: Any): Number = when (v) {
        is Number -> v
        is Boolean -> if (v) 1 else 0
        else -> TypeUtilities.coerce(v, Double::class.javaObjectType) as Number
    }
}
