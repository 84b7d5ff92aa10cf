/*
 * Converts values read through Milo's OPC UA stack into the forms Ignition stores: plain Java
 * scalars, typed Java arrays, or Document trees. opcUaScalarToIgnition handles one value by its
 * OPC UA data type and sends Variants and ExtensionObjects to decodeExtensionObject.
 * opcUaArrayToIgnition reuses that scalar path element by element. opcUaMatrixToIgnition rebuilds
 * a flattened matrix into nested JSON arrays through two recursive walkers. An optional
 * EncodingContext is passed down every path and is replaced by the default context wherever a
 * structure has to be decoded.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.document.Document
import com.garvozo.ignition.common.document.DocumentArray
import com.garvozo.ignition.common.document.DocumentElement
import com.garvozo.ignition.common.document.DocumentNull
import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.gateway.opcua.json.JsonStruct
import com.garvozo.ignition.gateway.opcua.json.JsonType
import com.garvozo.ignition.gateway.opcua.json.codec.JsonConversions
import com.garvozo.ignition.gateway.opcua.util.ktx.OpcUaDataType.getIgnitionType
import com.garvozo.ignition.gateway.opcua.util.ktx.StringKtx.parseDocument

import java.lang.reflect.Array
import java.util.Arrays
import java.util.UUID

import org.eclipse.milo.opcua.sdk.core.dtd.BsdStructWrapper
import org.eclipse.milo.opcua.stack.core.OpcUaDataType
import org.eclipse.milo.opcua.stack.core.encoding.DefaultEncodingContext
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.Matrix
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.slf4j.LoggerFactory

internal object OpcUaToIgnition {

    private val LOGGER = LoggerFactory.getLogger(OpcUaToIgnition::class.java)

    /**
     * With no context, decoding uses Milo's default context (default limits, the standard namespace
     * table and the built-in data type manager), so only standard types decode fully.
     */
    private fun EncodingContext?.orDefault(): EncodingContext = this ?: DefaultEncodingContext.INSTANCE

    /**
     * Casts value to the Milo class matching dataType, so a value of any other class fails with
     * ClassCastException. Unsigned types widen to the next larger signed type so that their full
     * range fits; for example, UByte 200 becomes Short 200 and UInt32 4000000000 becomes Long
     * 4000000000. Identifier-like types become strings through their JsonConversions encoding.
     * LocalizedText, DataValue, Variant and ExtensionObject become Document elements.
     */
    internal fun opcUaScalarToIgnition(value: Any, dataType: OpcUaDataType, context: EncodingContext?): Any? {
        return when (dataType) {
            OpcUaDataType.Boolean -> value as Boolean
            OpcUaDataType.Byte -> (value as UByte).toShort()
            OpcUaDataType.SByte -> value as Byte
            OpcUaDataType.Int16 -> value as Short
            OpcUaDataType.UInt16 -> (value as UShort).toInt()
            OpcUaDataType.Int32 -> value as Int
            OpcUaDataType.UInt32 -> (value as UInteger).toLong()
            OpcUaDataType.Int64 -> value as Long
            OpcUaDataType.UInt64 -> (value as ULong).toLong()
            OpcUaDataType.Float -> value as Float
            OpcUaDataType.Double -> value as Double

            OpcUaDataType.String -> value as String
            OpcUaDataType.DateTime -> (value as DateTime).javaDate
            // The Guid becomes its hyphenated text form in upper case.
            OpcUaDataType.Guid -> (value as UUID).toString().uppercase()

            OpcUaDataType.ByteString -> JsonConversions.fromByteString(value as ByteString).asString
            OpcUaDataType.NodeId -> JsonConversions.fromNodeId(value as NodeId).asString
            OpcUaDataType.ExpandedNodeId -> JsonConversions.fromExpandedNodeId(value as ExpandedNodeId).asString
            // A StatusCode becomes its raw numeric code.
            OpcUaDataType.StatusCode -> (value as StatusCode).value

            OpcUaDataType.QualifiedName -> JsonConversions.fromQualifiedName(value as QualifiedName).asString

            // A wrapped ExtensionObject is decoded straight to a document. Any other non-null
            // value is converted recursively using the Variant's own data type, then re-encoded to
            // JSON with that type. A null value inside the Variant, or a null recursive result,
            // yields DocumentNull.
            OpcUaDataType.Variant -> {
                val variant = value as Variant
                val wrappedValue = variant.value
                if (wrappedValue is ExtensionObject) {
                    decodeExtensionObject(wrappedValue, context.orDefault())
                } else if (wrappedValue != null) {
                    // orElseThrow throws when the Variant holds a value but reports no data type.
                    val innerDataType = variant.dataType.orElseThrow()
                    val v = opcUaScalarToIgnition(wrappedValue, innerDataType, context)
                    if (v != null) {
                        // If Document.fromJson returns null, DocumentNull is used instead, so this
                        // branch yields a document.
                        Document.fromJson(JsonConversions.from(v, innerDataType)) ?: DocumentNull.INSTANCE
                    } else {
                        DocumentNull.INSTANCE
                    }
                } else {
                    DocumentNull.INSTANCE
                }
            }
            OpcUaDataType.XmlElement -> {
                val jsonXml = JsonConversions.fromXmlElement(value as XmlElement)
                // A JSON null from the XML conversion becomes Kotlin null rather than the text
                // "null".
                if (jsonXml.isJsonNull) null else jsonXml.asString
            }
            // These manifest as Documents with JSON paths
            OpcUaDataType.LocalizedText -> {
                // The JSON encoding is turned into text and parsed again, which yields a Document
                // that callers can address by JSON path.
                val jsonLocalized = JsonConversions.fromLocalizedText(value as LocalizedText)
                jsonLocalized.toString()
                    .parseDocument()
            }

            OpcUaDataType.DataValue -> {
                val jsonDataValue = JsonConversions.fromDataValue(value as DataValue)
                jsonDataValue.toString().parseDocument()
            }

            OpcUaDataType.ExtensionObject -> {
                value as ExtensionObject
                decodeExtensionObject(value, context.orDefault())
            }

            // TODO figure out what to do with this
            OpcUaDataType.DiagnosticInfo -> null
        }
    }

    /**
     * Decodes the body with the context and shapes the result by its kind. A JsonType gives its
     * json. A BsdStructWrapper gives its wrapped object, serialized with Gson or through toString.
     * Any other result is parsed from its toString, and a null decode result gives null. Any
     * exception is logged at debug level, and the raw JsonConversions encoding of the
     * ExtensionObject is returned instead, so decoding failures never reach the caller.
     */
    private fun decodeExtensionObject(value: ExtensionObject, context: EncodingContext?): DocumentElement? {
        return try {
            val decoded = value.decode(context.orDefault())
            if (decoded is JsonType) {
                Document.fromJson(decoded.json)
            } else if (decoded is BsdStructWrapper<*>) {
                val bsdStruct = decoded.`object`()
                // structures from namespace 0 are serialized with Gson, anything else uses its string form
                if (value.encodingOrTypeId.namespaceIndex.toInt() == 0 && bsdStruct is UaStructuredType) {
                    Gson().toJson(bsdStruct).parseDocument()
                } else {
                    bsdStruct.toString().parseDocument()
                }
            } else {
                decoded?.toString()?.parseDocument()
            }
        } catch (e: Exception) {
            LOGGER.debug("Error decoding ExtensionObject: {}", value, e)
            JsonConversions.fromExtensionObject(value).toString().parseDocument()
        }
    }

    /**
     * Requires a Java array and throws IllegalArgumentException otherwise. There are three routes:
     * Variant arrays and ExtensionObject arrays become documents, and other types follow the
     * Ignition type reported for the data type.
     */
    internal fun opcUaArrayToIgnition(value: Any, dataType: OpcUaDataType, context: EncodingContext?): Any {
        require(value.javaClass.isArray) { "value is not an array" }

        val cardinality = Array.getLength(value)

        when (dataType) {

            OpcUaDataType.Variant -> {
                return JsonArray().apply {
                    repeat(cardinality) { i ->
                        val variant = Array.get(value, i) as Variant
                        // An ExtensionObject element is decoded first. Its document text is then
                        // wrapped in a new ExtensionObject with the same encoding id, so
                        // fromVariant emits the decoded form together with that id.
                        if (variant.value is ExtensionObject) {
                            val xo = variant.value as ExtensionObject
                            val decoded = decodeExtensionObject(xo, context.orDefault())
                            val jsonXo = ExtensionObject.of(decoded.toString(), xo.encodingOrTypeId)

                            add(JsonConversions.fromVariant(Variant.ofExtensionObject(jsonXo)))
                        } else {
                            add(JsonConversions.fromVariant(variant))
                        }

                    }
                }.let(Document::fromJson)
            }

            OpcUaDataType.ExtensionObject -> {
                // Each element is decoded on its own, so one failure falls back to the raw
                // encoding for that index only. A null decode result is added as it is.
                return DocumentArray().apply {
                    repeat(cardinality) { i ->
                        add(decodeExtensionObject(Array.get(value, i) as ExtensionObject, context.orDefault()))
                    }
                }
            }

            else -> {
                // If the Ignition type is Document, the elements are collected as JSON. Otherwise
                // they go into a Java array built from the type's component type.
                val ignitionType = dataType.getIgnitionType(1)

                return if (ignitionType == Document::class.java) {
                    val jsonArray = JsonArray().apply {
                        repeat(cardinality) { i ->
                            val opcUaValue = Array.get(value, i)
                            val element = opcUaValue?.let { opcUaScalarToIgnition(it, dataType, context) }

                            // Elements that are not DocumentElements are dropped, null inputs
                            // included. The result can therefore be shorter than the input; for
                            // example, 3 inputs with a null at index 1 give 2 entries.
                            if (element is DocumentElement) {
                                add(element.toJsonElement())
                            }
                        }
                    }

                    Document.fromJson(jsonArray)
                } else {
                    // The array is allocated on the first pass of the loop. A zero-length input
                    // never allocates, so it returns emptyArray<Any>() rather than an array of the
                    // component type.
                    var array: Any? = null
                    for (i in 0 until cardinality) {
                        if (array == null) {
                            // cast to proper array
                            array = Array.newInstance(ignitionType.componentType, cardinality)
                        }
                        val opcUaValue = Array.get(value, i)
                        val element = opcUaValue?.let { opcUaScalarToIgnition(it, dataType, context) }

                        // For a primitive component type, reflective Array.set unboxes the element
                        // and rejects null with IllegalArgumentException.
                        Array.set(array, i, element)
                    }
                    array ?: emptyArray<Any>()
                }
            }
        }
    }

    /**
     * A null matrix becomes JSON null. ExtensionObject matrices use the struct walker and all
     * other types use the data type walker. The resulting JSON is turned into text and parsed into
     * a Document.
     */
    internal fun opcUaMatrixToIgnition(matrix: Matrix, dataType: OpcUaDataType, context: EncodingContext?): DocumentElement {
        return if (matrix.isNull) {
            JsonNull.INSTANCE
        } else {
            when (dataType) {
                OpcUaDataType.ExtensionObject -> decodeStructMatrix(context, matrix)
                else -> decodeOpcUaDataTypeMatrix(context, matrix)
            }
        }.toString().parseDocument()
    }

    private fun decodeStructMatrix(context: EncodingContext?, matrix: Matrix): JsonArray {
        // The non-null assertion on elements holds only because opcUaMatrixToIgnition has already
        // handled isNull.
        return decodeStructMatrix(
            context,
            flatArray = matrix.elements!!,
            dimensions = matrix.dimensions,
            offset = 0
        )
    }

    /**
     * Decodes one dimension of the flattened matrix, recursing into the remaining dimensions.
     */
    private fun decodeStructMatrix(
        context: EncodingContext?,
        flatArray: Any,
        dimensions: IntArray,
        offset: Int,
    ): JsonArray {
        // Elements are stored flat in row-major order. With dimensions [2,3] there are 6 elements.
        // For i = 1 the offset is 0 + 1*3 = 3, so the inner call reads indices 3, 4 and 5.
        return JsonArray().apply {
            if (dimensions.size == 1) {
                repeat(dimensions[0]) { i ->
                    val xo = Array.get(flatArray, offset + i) as ExtensionObject

                    try {
                        // A decode result that is not a JsonType throws ClassCastException. The
                        // catch below handles it like any other decode error and adds the raw
                        // encoding.
                        val json = (xo.decode(context.orDefault()) as JsonType).json
                        add(json)
                    } catch (e: Exception) {
                        LOGGER.debug("Error decoding ExtensionObject: {}", xo, e)
                        add(JsonConversions.fromExtensionObject(xo))
                    }
                }
            } else {
                // The product of the remaining dimensions is the stride between consecutive
                // indices of the first dimension.
                val partialDimensions = dimensions.copyOfRange(1, dimensions.size)

                repeat(dimensions[0]) { i ->
                    add(
                        decodeStructMatrix(
                            context,
                            flatArray,
                            partialDimensions,
                            offset + i * Arrays.stream(partialDimensions).reduce(1) { total, element ->
                                total * element
                            },
                        ),
                    )
                }
            }
        }
    }

    private fun decodeOpcUaDataTypeMatrix(context: EncodingContext?, matrix: Matrix): JsonArray {
        // orElseThrow throws if the matrix reports no element data type.
        return decodeOpcUaDataTypeMatrix(
            context,
            flatArray = matrix.elements!!,
            dataType = matrix.dataType.orElseThrow(),
            dimensions = matrix.dimensions,
            offset = 0,
        )
    }

    private fun decodeOpcUaDataTypeMatrix(
        context: EncodingContext?,
        flatArray: Any,
        dataType: OpcUaDataType,
        dimensions: IntArray,
        offset: Int,
    ): JsonArray {
        return JsonArray().apply {
            if (dimensions.size == 1) {
                repeat(dimensions[0]) { i ->
                    val value = Array.get(flatArray, offset + i)

                    if (value is Variant && value.value is ExtensionObject) {
                        val xo = value.value as ExtensionObject
                        // There is no try here, unlike the struct walker, so a failed decode or a
                        // result that is not a JsonStruct propagates out of opcUaMatrixToIgnition.
                        val json = (xo.decode(context.orDefault()) as JsonStruct).json
                        val jsonXo = ExtensionObject.of(json.toString(), xo.encodingOrTypeId)
                        val variantJson = JsonConversions.fromVariant(
                            Variant.ofExtensionObject(jsonXo),
                        )

                        add(variantJson)
                    } else {
                        // Non-struct elements are encoded directly with the matrix's element data
                        // type.
                        add(JsonConversions.from(value, dataType))
                    }
                }
            } else {
                val partialDimensions = dimensions.copyOfRange(1, dimensions.size)

                repeat(dimensions[0]) { i ->
                    add(
                        decodeOpcUaDataTypeMatrix(
                            context,
                            flatArray,
                            dataType,
                            partialDimensions,
                            offset + i * Arrays.stream(partialDimensions).reduce(1) { total, element ->
                                total * element
                            },
                        ),
                    )
                }
            }
        }
    }
}
