package com.garvozo.ignition.gateway.opcua.util.ktx

import com.garvozo.ignition.common.document.Document

import java.lang.reflect.Array
import java.util.Date

import org.eclipse.milo.opcua.stack.core.OpcUaDataType

object OpcUaDataType {

    fun OpcUaDataType.getIgnitionType(valueRank: Int = -1): Class<*> {
        val baseDataType: Class<*> = when (this) {
            OpcUaDataType.Boolean -> java.lang.Boolean::class.java
            OpcUaDataType.SByte -> java.lang.Byte::class.java
            // Wider Java types are used for unsigned OPC UA types so the full range fits, e.g.
            // Byte 255 needs a Short.
            OpcUaDataType.Byte -> java.lang.Short::class.java // smallest signed type to support unsigned byte (0-255)
            OpcUaDataType.Int16 -> java.lang.Short::class.java
            OpcUaDataType.UInt16 -> java.lang.Integer::class.java // unsigned short (0 - 65535) needs more than a short
            OpcUaDataType.Int32 -> java.lang.Integer::class.java
            OpcUaDataType.UInt32 -> java.lang.Long::class.java // unsigned integer (0 - 4294967295) needs more than an int
            OpcUaDataType.Int64 -> java.lang.Long::class.java
            // UInt64 maps to Long, which is signed, so values above Long.MAX_VALUE do not fit its
            // signed range.
            OpcUaDataType.UInt64 -> java.lang.Long::class.java
            OpcUaDataType.Float -> java.lang.Float::class.java
            OpcUaDataType.Double -> java.lang.Double::class.java

            OpcUaDataType.String -> String::class.java
            OpcUaDataType.DateTime -> Date::class.java

            // Represent uuid/base64-encoded as strings for now
            OpcUaDataType.Guid -> String::class.java
            OpcUaDataType.ByteString -> String::class.java

            // Represent structured types as strings for now
            OpcUaDataType.XmlElement -> String::class.java
            OpcUaDataType.NodeId -> String::class.java
            // Represent structured types as strings for now
            OpcUaDataType.ExpandedNodeId -> String::class.java
            // StatusCode is an unsigned 32-bit value, so it needs a Long.
            OpcUaDataType.StatusCode -> java.lang.Long::class.java
            OpcUaDataType.QualifiedName -> String::class.java
            // Represent structured types as Documents for now
            OpcUaDataType.LocalizedText -> Document::class.java
            OpcUaDataType.ExtensionObject -> Document::class.java
            OpcUaDataType.DataValue -> Document::class.java

            // Represent DiagnosticInfo as strings for now
            OpcUaDataType.DiagnosticInfo -> String::class.java
            // Represent Variants as strings for now
            OpcUaDataType.Variant -> String::class.java
        }

        // Scalar ranks use the base type, ranks 0 and 1 use an array of it, anything else is a Document
        return when (valueRank) {
            in Int.MIN_VALUE..-1 -> baseDataType
            in 0..1 -> {
                when {
                    // Document json arrays already support encoding of any value rank, no need for asking for an array
                    baseDataType == Document::class.java -> Document::class.java
                    // Variants require special handling, best to represent them as Documents
                    this == OpcUaDataType.Variant -> Document::class.java
                    else -> {
                        // Ask for an array of whatever type
                        Array.newInstance(baseDataType, 0).javaClass
                    }
                }
            }
            // Multi-dimensional arrays are represented as Documents
            else -> Document::class.java
        }
    }
}
