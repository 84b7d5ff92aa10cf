/*
 * Converts between OPC UA values and the gateway's value and quality model. ServerNodeId strings
 * are parsed into NodeIds through a short-lived cache. Status codes and exceptions are mapped to
 * QualityCode. DataValues become QualifiedValues by widening unsigned types and turning dates and
 * extension objects into plain Java values, recursing through arrays. coerce goes the other way:
 * it converts a gateway value into the backing class that a DataTypeTree reports for a node's data
 * type.
 */
package com.garvozo.ignition.gateway.opcua.util

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.garvozo.ignition.common.i18n.LocalizedString
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.opc.ServerNodeId
import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeAttributes
import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeTree
import org.eclipse.milo.opcua.stack.core.NamespaceTable
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus
import org.eclipse.milo.opcua.stack.core.serialization.EncodingLimits
import org.eclipse.milo.opcua.stack.core.serialization.SerializationContext
import org.eclipse.milo.opcua.stack.core.types.DataTypeManager
import org.eclipse.milo.opcua.stack.core.types.OpcUaDataTypeManager
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil
import java.lang.reflect.Array
import java.util.Date
import java.util.Optional
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Matches specs such as "ns=2:Foo", where a colon follows the digits; it is checked only after a
 * failed parse, to decide whether a retry is worthwhile. Because of \d*, "ns=:x" also matches.
 */
private val LEGACY_PREFIX: Pattern = Pattern.compile("ns=(\\d*):.*")

/**
 * Keys are the normalized spec strings. Empty Optionals from failed parses are cached too, so a
 * bad spec is not re-parsed until 30 seconds pass without it being accessed. Size is capped at
 * 8192 entries.
 */
private val NODE_ID_CACHE: Cache<String, Optional<NodeId>> = CacheBuilder.newBuilder()
    .maximumSize(8192)
    .expireAfterAccess(30, TimeUnit.SECONDS)
    .build()

fun ServerNodeId.toNodeId(): Optional<NodeId> {
    // A null nodeId gives empty at once; an empty string skips the prefixing below and goes to the
    // parser as it is.
    var nodeIdSpec = this.nodeId ?: return Optional.empty()

    // A bare identifier without a namespace prefix is treated as a string id in namespace 1
    if (nodeIdSpec.isNotEmpty() && !nodeIdSpec.startsWith("ns=")) {
        nodeIdSpec = "ns=1;s=$nodeIdSpec"
    }

    return try {
        // The loader runs only on a cache miss. A failure inside get is caught below and becomes
        // an empty result rather than propagating.
        var nodeId = NODE_ID_CACHE.get(nodeIdSpec) { NodeId.parseSafe(nodeIdSpec) }

        // Example: "ns=2:s=Foo" fails to parse, matches the pattern, and becomes "ns=2;s=Foo";
        // only the first colon is replaced.
        if (!nodeId.isPresent && LEGACY_PREFIX.matcher(nodeIdSpec).matches()) {
            // Legacy NodeIds used ':' after the namespace index; retry with ';'
            nodeIdSpec = nodeIdSpec.replaceFirst(":".toRegex(), ";")

            // The corrected spelling is cached under its own key, while the legacy key stays
            // cached as empty, so later legacy lookups still pay for two cache hits.
            nodeId = NODE_ID_CACHE.get(nodeIdSpec) { NodeId.parseSafe(nodeIdSpec) }
        }
        nodeId
    } catch (t: Throwable) {
        Optional.empty<NodeId>()
    }
}

/**
 * If no UaExceptionStatus can be extracted from the throwable or its causes, the result is plain
 * Bad; otherwise ConversionsDeriveQualityClosure maps it.
 */
fun Throwable.deriveQuality(): QualityCode = UaExceptionStatus.extract(this)
    .map(ConversionsDeriveQualityClosure)
    .orElse(QualityCode.Bad)

/**
 * Same extraction as deriveQuality, but with ConversionsDeriveOperationQualityClosure as the
 * mapper and Bad_Failure as the fallback.
 */
fun Throwable.deriveOperationQuality(): QualityCode = UaExceptionStatus.extract(this)
    .map(ConversionsDeriveOperationQualityClosure)
    .orElse(QualityCode.Bad_Failure)

fun StatusCode?.toQuality(): QualityCode {
    // A null status code counts as Bad. Otherwise only the good and bad severity bits decide the
    // result: good gives Good, bad gives Bad, and neither gives Uncertain.
    return if (this != null) {
        val name = StatusCodes.lookup(value).orElse(arrayOf("unknown", "unknown"))

        val level = when {
            isGood -> QualityCode.Level.Good
            isBad -> QualityCode.Level.Bad
            else -> QualityCode.Level.Uncertain
        }

        when {
            isGood -> QualityCode.Good
            isBad -> QualityCode.Bad
            else -> QualityCode.Uncertain
        }
    } else {
        QualityCode.Bad
    }
}

fun UaExceptionStatus.toQuality(): QualityCode {
    // Uses the same three-way severity mapping as StatusCode.toQuality, applied to the exception's
    // status code.
    val level = when {
        statusCode.isGood -> QualityCode.Level.Good
        statusCode.isBad -> QualityCode.Level.Bad
        else -> QualityCode.Level.Uncertain
    }
    val name = StatusCodes.lookup(statusCode.value).orElse(arrayOf("unknown", "unknown"))

    val localizedString = LocalizedString.createRaw(
        "description=${name[1]} " +
            "message=${message}",
    )

    return when {
        statusCode.isGood -> QualityCode.Good
        statusCode.isBad -> QualityCode.Bad
        else -> QualityCode.Uncertain
    }
}

@JvmOverloads
fun DataValue.toQualifiedValue(context: SerializationContext? = null): QualifiedValue {
    return try {
        val value = getValue(context, this)

        // A DataValue with no status code is reported as Good.
        val quality = this.statusCode?.toQuality() ?: QualityCode.Good

        // Prefer the source time, falling back to the server time
        val time = sourceTime?.javaDate ?: serverTime?.javaDate

        BasicQualifiedValue(value, quality, time)
    } catch (t: Throwable) {
        // Any failure during conversion keeps the timestamps but drops the value. The quality is
        // then taken from the exception's status.
        val quality = t.deriveQuality()
        val time = sourceTime?.javaDate ?: serverTime?.javaDate

        BasicQualifiedValue(null, quality, time)
    }
}

/**
 * Unwraps DataValue, then Variant, then the raw object; a null at either step yields null without
 * any conversion.
 */
fun getValue(context: SerializationContext?, value: DataValue): Any? = value.value?.value?.let { obj ->
    return@let getValue(context, obj)
}

fun getValue(context: SerializationContext?, value: Any?): Any? {
    return (value ?: return null).run {
        if (javaClass.isArray) {
            getArrayValue(context, this)
        } else {
            getScalarValue(context, this)
        }
    }
}

/**
 * Unsigned types are widened into the next larger signed type so that their full range fits; for
 * example, UByte 255 becomes Short 255. A ByteString becomes an array of its bytes read as
 * unsigned and widened to Short, and a null ByteString becomes an empty array. A decoded
 * JsonElement is returned as its JSON text.
 */
private fun getScalarValue(context: SerializationContext?, o: Any): Any? = when (o) {
    is UByte -> o.toShort()
    is UShort -> o.toInt()
    is UInteger -> o.toLong()
    is ULong -> o.toLong()
    is DateTime -> o.javaDate
    is ByteString -> getArrayValue(context, o.uBytesOrEmpty())
    is ExtensionObject -> {
        when (val decoded = o.decode(context.orDefault())) {
            is JsonElement -> decoded.toString()
            else -> decoded
        }
    }
    else -> o
}

@Suppress("UNCHECKED_CAST")
private fun getArrayValue(context: SerializationContext?, o: Any): Any? {
    // Multi-dimensional input is flattened first, so the result is always one-dimensional and the
    // original shape is lost. Element types that are not listed are returned flattened but
    // otherwise unchanged.
    val array = ArrayUtil.flatten(o)
    return when (val type = ArrayUtil.getType(array)) {
        UByte::class.java -> transformArray<UByte, Short>(array, UByte::toShort)
        UShort::class.java -> transformArray<UShort, Int>(array, UShort::toInt)
        UInteger::class.java -> transformArray<UInteger, Long>(array, UInteger::toLong)
        ULong::class.java -> transformArray<ULong, Long>(array, ULong::toLong)
        DateTime::class.java -> transformArray<DateTime, Date>(array) { it.javaDate }
        // Primitive float and byte arrays are boxed and widened to Double and Int objects.
        java.lang.Float.TYPE -> transformArray<Float, Double>(array) { it.toDouble() }
        java.lang.Byte.TYPE -> transformArray<Byte, Int>(array) { it.toInt() }
        ExtensionObject::class.java -> transformArray<ExtensionObject, Any>(array) {
            when (val decoded = it.decode(context.orDefault())) {
                is JsonElement -> decoded.toString()
                else -> decoded
            }
        }
        else -> array
    }
}

private inline fun <reified F, reified T> transformArray(array: Any, transform: (F) -> T): Any {
    val length = Array.getLength(array)
    // The new array uses the boxed type of T, so the result is Long[] rather than long[], for
    // example.
    val newArray = Array.newInstance(T::class.javaObjectType, length)
    for (i in 0 until length) {
        val from = Array.get(array, i) as F
        Array.set(newArray, i, transform(from))
    }
    return newArray
}

fun Any.coerce(context: SerializationContext?, dataTypeAttributes: DataTypeAttributes, dataTypeTree: DataTypeTree): Any? {
    val value = this
    // With no data type declared, nothing can be coerced and null is returned.
    val dataTypeId = dataTypeAttributes.dataType ?: return null
    val dataTypeClass = dataTypeTree.getBackingClass(dataTypeId)

    // A value rank of -1 means scalar
    if (value.javaClass.isArray && dataTypeAttributes.valueRank != -1) {
        val length = Array.getLength(value)

        // Each element is coerced recursively with the same attributes. Non-array elements take
        // the scalar branch, and their results must be assignable to dataTypeClass.
        val flatArray = Array.newInstance(dataTypeClass, length)
        for (i in 0 until length) {
            Array.set(flatArray, i, Array.get(value, i).coerce(context, dataTypeAttributes, dataTypeTree))
        }

        // Example: arrayDimensions [2, 3] with a flat length of 6 produces a 2×3 array. With no
        // dimensions, or only one, the flat array is returned.
        val dimensions = dataTypeAttributes.arrayDimensions?.map { it.toInt() }?.toIntArray() ?: intArrayOf(length)

        return if (dimensions.size > 1) ArrayUtil.unflatten(flatArray, dimensions) else flatArray
    } else {
        return when (dataTypeClass) {
            // In the scalar branch, a value of the wrong kind yields null; for example, a String
            // targeting Int fails the Number cast. Narrowing follows Kotlin's truncating
            // conversions, so 300 becomes the Byte 44.
            DateTime::class.java -> (value as? Date)?.let(::DateTime)
            Byte::class.javaObjectType -> (value as? Number)?.toByte()
            Short::class.javaObjectType -> (value as? Number)?.toShort()
            Int::class.javaObjectType -> (value as? Number)?.toInt()
            Long::class.javaObjectType -> (value as? Number)?.toLong()
            UByte::class.java -> (value as? Number)?.let { Unsigned.ubyte(it.toShort()) }
            UShort::class.java -> (value as? Number)?.let { Unsigned.ushort(it.toInt()) }
            UInteger::class.java -> (value as? Number)?.let { Unsigned.uint(it.toLong()) }
            ULong::class.java -> (value as? Number)?.let { Unsigned.ulong(it.toLong()) }
            Float::class.javaObjectType -> (value as? Number)?.toFloat()
            Double::class.javaObjectType -> (value as? Number)?.toDouble()
            ExtensionObject::class.java -> {
                // The value's text is parsed as a JSON object and encoded with the data type's
                // binary encoding id. A missing data type or encoding id, or any parse or encode
                // failure, yields null.
                dataTypeTree.getDataType(dataTypeId)?.binaryEncodingId?.let { encodingId ->
                    try {
                        ExtensionObject.encodeDefaultBinary(context, JsonParser().parse(value.toString()).asJsonObject, encodingId)
                    } catch (t: Throwable) {
                        null
                    }
                }
            }
            else -> value
        }
    }
}

/**
 * Supplies a fallback when the context is null: default encoding limits, a fresh NamespaceTable on
 * each call, and the stack's shared OpcUaDataTypeManager instance.
 */
private fun SerializationContext?.orDefault() = this ?: object : SerializationContext {
    override fun getEncodingLimits(): EncodingLimits = EncodingLimits.DEFAULT
    override fun getNamespaceTable(): NamespaceTable = NamespaceTable()
    override fun getDataTypeManager(): DataTypeManager = OpcUaDataTypeManager.getInstance()
}
