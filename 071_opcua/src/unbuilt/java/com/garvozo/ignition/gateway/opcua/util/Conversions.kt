/*
 * Converts between the Milo OPC UA client's ids, status codes and values and the gateway's
 * NodeIds, QualityCodes and plain Java values. toNodeId parses a ServerNodeId string into a Milo
 * NodeId using a short-lived parse cache, and for namespace-URI ids it also uses the server's
 * namespace table. DataValue.toQualifiedValue picks a timestamp, maps the status code through
 * toQuality and unwraps the variant through getValue, which sends arrays and scalars to converters
 * that replace unsigned, date, byte and structure types with plain Java ones. coerce works in the
 * other direction, shaping a value to a node's declared data type and value rank with help from a
 * DataTypeTree. Structure decoding falls back to a default SerializationContext when none is
 * given.
 */
package com.garvozo.ignition.gateway.opcua.util

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.document.DocumentArray
import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.opc.ServerNodeId
import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeAttributes
import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeTree
import java.lang.reflect.Array
import java.util.Date
import java.util.Optional
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.NamespaceTable
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus
import org.eclipse.milo.opcua.stack.core.channel.EncodingLimits
import org.eclipse.milo.opcua.stack.core.serialization.SerializationContext
import org.eclipse.milo.opcua.stack.core.serialization.UaStructure
import org.eclipse.milo.opcua.stack.core.types.DataTypeManager
import org.eclipse.milo.opcua.stack.core.types.OpcUaDataTypeManager
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Named logger used by coerce for trace output of each coercion and debug output when encoding
 * fails; level checks skip building the strings when the level is off.
 */
private val LOGGER: Logger = LoggerFactory.getLogger("com.garvozo.ignition.gateway.opcua.util.Conversions")

/**
 * Matches ids whose namespace digits are followed directly by a colon, such as "ns=3:s=Pump"; the
 * digit group may also be empty.
 */
private val LEGACY_PREFIX = Pattern.compile("ns=(\\d*):.*")

/**
 * Stores parse results by normalized id string, empty results included, so an unparseable id is
 * not parsed again until it has gone unused for 30 seconds; at most 8,192 entries are kept, and
 * one cache serves every client.
 */
private val NODE_ID_CACHE: Cache<String, Optional<NodeId>> =
    CacheBuilder.newBuilder()
        .maximumSize(8_192)
        .expireAfterAccess(30, TimeUnit.SECONDS)
        .build<String, Optional<NodeId>>()

/**
 * Resolves this [ServerNodeId] to a local [NodeId] for [client].
 *
 * Namespace-URI ids (`nsu=`) that can't be resolved with the client's current namespace table
 * are retried after reading the namespace table from the server.
 */
public suspend fun ServerNodeId.toNodeId(client: OpcUaClient): Optional<NodeId> {
    // A null id gives an empty result without touching the cache.
    val raw = this.getNodeId() ?: return Optional.empty()

    // Ids without a namespace prefix are treated as string ids in namespace 1.
    val normalized = if (raw.isNotEmpty() && !raw.startsWith("ns=") && !raw.startsWith("nsu=")) {
        "ns=1;s=$raw"
    } else {
        raw
    }

    // Namespace-URI ids skip the cache because their namespace index depends on each client's
    // namespace table.
    if (normalized.startsWith("nsu=")) {
        // An nsu= string that fails to parse becomes the null expanded id instead of throwing, so
        // it still goes through both resolution attempts below.
        val xni = runCatching { ExpandedNodeId.parse(normalized) }.getOrDefault(ExpandedNodeId.NULL_VALUE)
        return try {
            // The first attempt uses the namespace table the client already holds, and it throws
            // when the URI is not registered there.
            Optional.of(xni.toNodeIdOrThrow(client.namespaceTable))
        } catch (e: Exception) {
            // On failure the server's namespace table is read, suspending until it arrives, and
            // the id is resolved against it; this second attempt returns an Optional instead of
            // throwing.
            xni.toNodeId(client.readNamespaceTableAsync().await())
        }
    }

    // Any exception thrown while loading or reading the cache entry becomes an empty result.
    return runCatching {
        // The loader runs only on a cache miss, and parseSafe returns empty for input it cannot
        // parse.
        var parsed = NODE_ID_CACHE.get(normalized) {
            NodeId.parseSafe(normalized)
        }

        // Legacy ids separate the namespace with a colon (ns=1:i=31389) instead of a
        // semicolon (ns=1;i=31389). If parsing fails on such an id, retry with the
        // first colon replaced by a semicolon.
        if (!parsed.isPresent && LEGACY_PREFIX.matcher(normalized).matches()) {
            // LEGACY_PREFIX requires "ns=" and digits right before the colon, so the colon
            // replaced here always follows the namespace digits; for example "ns=2:s=a:b" becomes
            // "ns=2;s=a:b".
            val legacyId = normalized.replaceFirst(":".toRegex(), ";")
            // The rewritten id is cached under its own key, so later calls with either spelling
            // hit the cache.
            parsed = NODE_ID_CACHE.get(legacyId) {
                NodeId.parseSafe(legacyId)
            }
        }

        // This is the first parse, or the legacy retry when the first parse was empty and the
        // pattern matched.
        parsed
    }.getOrDefault(Optional.empty())
}

/**
 * The status that UaExceptionStatus extracts from this throwable is mapped through
 * ConversionsDeriveQualityClosure, and a throwable with no status becomes plain Bad.
 */
public fun Throwable.deriveQuality(): QualityCode =
    UaExceptionStatus.extract(this).map(ConversionsDeriveQualityClosure).orElse(QualityCode.Bad)

/**
 * Like [deriveQuality], but falls back to `Bad_Failure` rather than `Bad` when no status
 * can be extracted from the exception.
 */
public fun Throwable.deriveOperationQuality(): QualityCode =
    UaExceptionStatus.extract(this)
        .map(ConversionsDeriveOperationQualityClosure)
        .orElse(QualityCode.Bad_Failure)

/**
 * The code first splits by severity (good, bad, otherwise uncertain) and then checks a few exact
 * codes. The bare severity codes give the plain quality with no message. The listed codes give a
 * named quality that carries the status description. Any other code keeps its severity's quality
 * and carries "name: description", so the exact code can still be seen.
 */
public fun StatusCode?.toQuality(): QualityCode =
    if (this != null) {
        if (this.isGood) {
            when (this.value) {
                StatusCode.GOOD.value -> QualityCode.Good

                // Only this one good code has its own named quality; other good codes fall to the
                // generic Good below.
                3080192L -> QualityCode.Good_Overload.derive(this.createDiagnosticMessage())

                else -> QualityCode.Good.derive(this.createDiagnosticMessage(true))
            }
        } else if (this.isBad) {
            when (this.value) {
                StatusCode.BAD.value -> QualityCode.Bad

                // These two codes map to Bad_NotConnected and Bad_AccessDenied, so callers can
                // tell them apart from generic Bad.
                2150694912L -> QualityCode.Bad_NotConnected.derive(this.createDiagnosticMessage())

                2149515264L -> QualityCode.Bad_AccessDenied.derive(this.createDiagnosticMessage())

                else -> QualityCode.Bad.derive(this.createDiagnosticMessage(true))
            }
        } else {
            when (this.value) {
                StatusCode.UNCERTAIN.value -> QualityCode.Uncertain

                // Three uncertain codes map to their named uncertain qualities, each with the
                // description only.
                1083441152L -> QualityCode.Uncertain_EngineeringUnitsExceeded.derive(this.createDiagnosticMessage())

                1083310080L -> QualityCode.Uncertain_InitialValue.derive(this.createDiagnosticMessage())

                1083179008L -> QualityCode.Uncertain_LastKnownValue.derive(this.createDiagnosticMessage())

                else -> QualityCode.Uncertain.derive(this.createDiagnosticMessage(true))
            }
        }
    } else {
        // A null status counts as Bad here, whereas toQualifiedValue treats a missing status as
        // Good and never reaches this branch.
        QualityCode.Bad
    }

public fun StatusCode.createDiagnosticMessage(includeName: Boolean = false): String {
    // lookup yields a two-element array with the status name and its description; an unregistered
    // code uses "unknown" for both, so includeName gives "unknown: unknown".
    val result = StatusCodes.lookup(this.value)
        .orElse(arrayOf("unknown", "unknown"))

    // Without the name, only the description is returned; toQuality uses this form when the
    // quality itself already names the code.
    return if (includeName) {
        "${result[0]}: ${result[1]}"
    } else {
        result[1]
    }
}

public fun UaExceptionStatus.toQuality(): QualityCode = this.getStatusCode().toQuality()

/**
 * With a null context, structures are decoded through the default context from orDefault.
 */
public fun DataValue.toQualifiedValue(): QualifiedValue = toQualifiedValue(null)

public fun DataValue.toQualifiedValue(context: SerializationContext?): QualifiedValue {
    // The source time is preferred, then the server time, skipping null DateTimes, and finally the
    // current clock, so the result always has a timestamp.
    val timestamp =
        sourceTime?.takeUnless { it.isNull }?.javaDate
            ?: serverTime?.takeUnless { it.isNull }?.javaDate
            ?: Date()

    // Status mapping and value conversion share one guard: if either throws, the value is dropped,
    // the quality is derived from the exception and the timestamp chosen above is kept.
    return runCatching {
        // A DataValue without a status code is treated as Good.
        val quality = getStatusCode()?.toQuality() ?: QualityCode.Good

        val value = getValue(context, this)

        BasicQualifiedValue(value, quality, timestamp)
    }.getOrElse {
        BasicQualifiedValue(null, it.deriveQuality(), timestamp)
    }
}

/**
 * The DataValue's Variant is unwrapped to its raw object; a missing Variant or an empty one gives
 * null without any conversion.
 */
public fun getValue(context: SerializationContext?, value: DataValue): Any? =
    value.getValue()?.getValue()?.let { getValue(context, it) }

/**
 * Converts [value] with [getArrayValue] if it is an array, otherwise with [getScalarValue].
 */
public fun getValue(context: SerializationContext?, value: Any?): Any? =
    when {
        value == null -> null

        // Any Java array, primitive or object and nested or not, goes through the array path,
        // which flattens it.
        value.javaClass.isArray -> getArrayValue(context, value)

        else -> getScalarValue(context, value)
    }

/**
 * Converts a single (non-array) value to its canonical media type.
 *
 * Only unsigned types and a few Milo-specific types (DateTime, ByteString, ExtensionObject)
 * need conversion; everything else passes through unchanged.
 */
private fun getScalarValue(context: SerializationContext?, o: Any): Any? =
    when (o) {
        // Unsigned types map to signed Java types.
        is UByte -> o.toShort()

        is UShort -> o.toInt()

        is UInteger -> o.toLong()

        is ULong -> o.toLong()

        // DateTime exposed as java.util.Date
        is DateTime -> o.javaDate

        // ByteString contents are converted like any other UByte array.
        is ByteString -> getArrayValue(context, o.uBytesOrEmpty())

        // Namespace 0 structures are serialized to JSON with Gson; other values that
        // decode to a JsonElement become a JSON string.
        is ExtensionObject -> {
            // The given context, or the default one, is used for decoding; a decode exception goes
            // up to the caller, where toQualifiedValue turns it into a derived quality.
            val decoded = o.decode(context.orDefault())
            // Only structures whose encoding id is in namespace 0 are serialized with Gson;
            // structures from other namespaces are returned as decoded unless they are
            // JsonElements.
            if (o.encodingId.namespaceIndex.toInt() == 0 && decoded is UaStructure) {
                Gson().toJson(decoded)
            } else {
                ((decoded) as? JsonElement)?.toString() ?: decoded
            }
        }

        else -> o
    }

/**
 * Typed array transform: allocates a [T]-array of the same length and applies [transform]
 * to each element via an [Array.get]/[Array.set] reflection loop.
 */
private inline fun <reified F : Any, reified T : Any> transformArray(
    array: Any,
    crossinline transform: (F) -> T,
): Any {
    // Reflection lets one helper read primitive and object source arrays alike.
    val size = Array.getLength(array)
    val result = Array.newInstance(T::class.java, size)

    for (i in 0..<size) {
        // Because F is reified the cast is checked, so an element of another type throws
        // ClassCastException here.
        val value = Array.get(array, i) as F
        Array.set(result, i, transform(value))
    }

    // The result keeps the input's length and element order.
    return result
}

/**
 * Flattens a multi-dimensional array and converts each element to its canonical media type.
 * Dispatches to [transformArray] with the appropriate OPC→Java type mapping based on
 * the array's component type.
 */
private fun getArrayValue(context: SerializationContext?, o: Any): Any? {
    // Multi-dimensional input is flattened, so callers get a one-dimensional array: a 2x3 input
    // comes back as six elements in a row.
    val flatArray = ArrayUtil.flatten(o)
    // The element type of the flattened array selects the conversion below.
    val type = ArrayUtil.getType(flatArray)

    return when (type) {
        // Each unsigned type widens to a signed type large enough for its range, so a UByte from 0
        // to 255 fits in a Short.
        UByte::class.java -> transformArray<UByte, Short>(flatArray) { it.toShort() }

        UShort::class.java -> transformArray<UShort, Int>(flatArray) { it.toInt() }

        UInteger::class.java -> transformArray<UInteger, Long>(flatArray) { it.toLong() }

        ULong::class.java -> transformArray<ULong, Long>(flatArray) { it.toLong() }

        DateTime::class.java -> transformArray<DateTime, Date>(flatArray) { it.javaDate }

        // Floats widen to Double and bytes to Int with the sign kept, so a byte of -1 stays -1.
        Float::class.java -> transformArray<Float, Double>(flatArray) { it.toDouble() }

        Byte::class.java -> transformArray<Byte, Int>(flatArray) { it.toInt() }

        ExtensionObject::class.java -> {
            // Elements are decoded as in the scalar case but without the namespace-0 Gson step:
            // JsonElements become strings and anything else is returned as decoded.
            transformArray<ExtensionObject, Any>(flatArray) { extensionObject ->
                extensionObject
                    .decode(context.orDefault())
                    .let { decoded ->
                        ((decoded) as? JsonElement)?.toString() ?: decoded
                    }
            }
        }

        else -> flatArray
    }
}

/**
 * Coerce [this] value to `dataTypeAttributes.getDataType()`.
 *
 * @return the coerced value, or null if it could not be coerced.
 */
public fun Any.coerce(
    context: SerializationContext?,
    dataTypeAttributes: DataTypeAttributes,
    dataTypeTree: DataTypeTree,
): Any? =
    dataTypeAttributes.dataType?.let { dataTypeId ->
        val backingClass = dataTypeTree.getBackingClass(dataTypeId)

        // Each call logs, including each element of an array through the recursive calls.
        if (LOGGER.isTraceEnabled) {
            LOGGER.trace("value=$this dataTypeId=$dataTypeId backingClass=$backingClass")
        }

        // A value rank of -1 means scalar.
        if (dataTypeAttributes.valueRank != -1 &&
            (this.javaClass.isArray || this is DocumentArray || this is List<*>)
        ) {
            // The node is not scalar and the value is a collection, so each element is coerced
            // with the same attributes; an element that is itself an array goes through this path
            // again.
            when {
                this.javaClass.isArray -> {
                    val length = Array.getLength(this)
                    // The target array's component class is the backing class that the tree gives
                    // for the data type.
                    val coercedArray = Array.newInstance(backingClass, length)
                    for (i in 0..<length) {
                        val e = Array.get(this, i)
                        val v = e.coerce(context, dataTypeAttributes, dataTypeTree)
                        Array.set(coercedArray, i, v)
                    }
                    // Restore the declared dimensions of multi-dimensional arrays.
                    val arrayDimensions =
                        dataTypeAttributes.arrayDimensions?.map { u -> u.toInt() }?.toIntArray() ?: intArrayOf(length)
                    // Declared dimensions default to the flat length and only two or more
                    // dimensions reshape the result; dimensions [2, 3] turn six coerced elements
                    // into a 2x3 array.
                    if (arrayDimensions.size > 1) {
                        ArrayUtil.unflatten(coercedArray, arrayDimensions)
                    } else {
                        coercedArray
                    }
                }

                // Same steps as the array case, reading DocumentArray elements by index.
                this is DocumentArray -> {
                    val length = this.size()
                    val coercedArray = Array.newInstance(backingClass, length)
                    for (i in 0..<length) {
                        val e = this.get(i)
                        val v = e.coerce(context, dataTypeAttributes, dataTypeTree)
                        Array.set(coercedArray, i, v)
                    }
                    val arrayDimensions =
                        dataTypeAttributes.arrayDimensions?.map { u -> u.toInt() }?.toIntArray() ?: intArrayOf(length)
                    if (arrayDimensions.size > 1) {
                        ArrayUtil.unflatten(coercedArray, arrayDimensions)
                    } else {
                        coercedArray
                    }
                }

                // Null list elements stay null instead of being coerced.
                this is List<*> -> {
                    val length = this.size
                    val coercedArray = Array.newInstance(backingClass, length)
                    for (i in 0..<length) {
                        val e: Any? = this[i]
                        val v = e?.coerce(context, dataTypeAttributes, dataTypeTree)
                        Array.set(coercedArray, i, v)
                    }
                    val arrayDimensions =
                        dataTypeAttributes.arrayDimensions?.map { u -> u.toInt() }?.toIntArray() ?: intArrayOf(length)
                    if (arrayDimensions.size > 1) {
                        ArrayUtil.unflatten(coercedArray, arrayDimensions)
                    } else {
                        coercedArray
                    }
                }

                else -> {
                    this
                }
            }
        } else {
            // The scalar path is also taken for an array value when the value rank is -1; the
            // result is null when the value cannot be represented in the backing class.
            when (backingClass) {
                // Only a java.util.Date becomes a DateTime; any other value gives null.
                DateTime::class.java -> {
                    (this as? Date)?.let { DateTime(it) }
                }

                // Boolean conversion is handed to TypeUtilities.coerce.
                Boolean::class.javaObjectType -> TypeUtilities.coerce(this, backingClass)

                // Numbers narrow with Kotlin conversions that keep the low bits, so 300 becomes
                // 44; Booleans become 1 or 0, and other types such as strings give null.
                Byte::class.javaObjectType -> {
                    (this as? Number)?.toByte() ?: (this as? Boolean)?.let { if (it) 1.toByte() else 0.toByte() }
                }

                Short::class.javaObjectType -> {
                    (this as? Number)?.toShort() ?: (this as? Boolean)?.let { if (it) 1.toShort() else 0.toShort() }
                }

                Int::class.javaObjectType -> {
                    (this as? Number)?.toInt() ?: (this as? Boolean)?.let { if (it) 1 else 0 }
                }

                Long::class.javaObjectType -> {
                    (this as? Number)?.toLong() ?: (this as? Boolean)?.let { if (it) 1L else 0L }
                }

                Float::class.javaObjectType -> {
                    (this as? Number)?.toFloat() ?: (this as? Boolean)?.let { if (it) 1f else 0f }
                }

                // Float and Double follow the same rule without the bit narrowing; true becomes
                // 1.0.
                Double::class.javaObjectType -> {
                    (this as? Number)?.toDouble() ?: (this as? Boolean)?.let { if (it) 1.0 else 0.0 }
                }

                // Each value is first converted to a wider signed type, and any exception from
                // building the unsigned value, such as an out-of-range argument, becomes null
                // through runCatching.
                UByte::class.java -> {
                    runCatching {
                        (this as? Number)?.let { Unsigned.ubyte(it.toShort()) }
                            ?: (this as? Boolean)?.let { if (it) Unsigned.ubyte(1) else Unsigned.ubyte(0) }
                    }.getOrNull()
                }

                UShort::class.java -> {
                    runCatching {
                        (this as? Number)?.let { Unsigned.ushort(it.toInt()) }
                            ?: (this as? Boolean)?.let { if (it) Unsigned.ushort(1) else Unsigned.ushort(0) }
                    }.getOrNull()
                }

                UInteger::class.java -> {
                    runCatching {
                        (this as? Number)?.let { Unsigned.uint(it.toLong()) }
                            ?: (this as? Boolean)?.let { if (it) Unsigned.uint(1) else Unsigned.uint(0) }
                    }.getOrNull()
                }

                // The value goes through toLong first, so a fraction is dropped before
                // construction: 2.9 becomes 2.
                ULong::class.java -> {
                    runCatching {
                        (this as? Number)?.let { Unsigned.ulong(it.toLong()) }
                            ?: (this as? Boolean)?.let { if (it) Unsigned.ulong(1L) else Unsigned.ulong(0L) }
                    }.getOrNull()
                }

                ByteString::class.java -> {
                    // A numeric array becomes a ByteString with each element narrowed by toByte,
                    // and a non-array value is returned unchanged.
                    if (this.javaClass.isArray) {
                        val length = Array.getLength(this)
                        val bytes = ByteArray(length)

                        // Boxed numeric arrays pass through the component-type check.
                        if (this is ByteArray || this is ShortArray || this is IntArray || this is LongArray ||
                            Number::class.java.isAssignableFrom(this.javaClass.componentType!!)
                        ) {
                            for (i in 0..<length) {
                                bytes[i] = (Array.get(this, i) as Number).toByte()
                            }
                        }

                        ByteString.of(bytes)
                    } else {
                        this
                    }
                }

                ExtensionObject::class.java -> {
                    // The value is encoded with the data type's binary encoding id; when the tree
                    // has none, the value cannot be encoded and null is returned.
                    val binaryEncodingId = dataTypeTree.getDataType(dataTypeId)?.binaryEncodingId
                    if (binaryEncodingId != null) {
                        try {
                            // The value's string form must parse as a JSON object; parse and
                            // encoding errors are caught below.
                            val element = JsonParser().parse(this.toString()).getAsJsonObject()
                            val extension =
                                ExtensionObject.encodeDefaultBinary(context, element, binaryEncodingId)

                            if (LOGGER.isTraceEnabled) {
                                LOGGER.trace(
                                    "encoded value=$this, dataTypeId=$dataTypeId, binaryEncodingId=$binaryEncodingId encoded=$extension"
                                )
                            }

                            extension
                        } catch (t: Throwable) {
                            // A failure is logged at debug with its exception and reported as
                            // null, like any other failed coercion.
                            if (LOGGER.isDebugEnabled) {
                                LOGGER.debug(
                                    "failed to encode dataTypeId=$dataTypeId binaryEncodingId=$binaryEncodingId value=$this",
                                    t,
                                )
                            }

                            null
                        }
                    } else {
                        if (LOGGER.isDebugEnabled) {
                            LOGGER.debug("binaryEncodingId for dataTypeId=$dataTypeId not found")
                        }

                        null
                    }
                }

                else -> this
            }
        }
    }

/**
 * Fallback for decoding when no context is supplied: it uses default encoding limits, a new
 * namespace table on each call and the shared OpcUaDataTypeManager instance.
 */
private fun SerializationContext?.orDefault(): SerializationContext =
    this ?: object : SerializationContext {
        override fun getEncodingLimits(): EncodingLimits = EncodingLimits.DEFAULT

        override fun getNamespaceTable(): NamespaceTable = NamespaceTable()

        override fun getDataTypeManager(): DataTypeManager = OpcUaDataTypeManager.getInstance()
    }
