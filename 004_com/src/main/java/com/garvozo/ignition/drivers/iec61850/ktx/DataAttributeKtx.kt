/*
 * Bridges IEC 61850 data attributes to OPC UA values through extension functions on DataAttribute.
 * getDataTypeId picks an OPC UA data type from the attribute's value type and bit size, and
 * getDataValue and setDataValue convert values in each direction along the same type and size
 * branches, so the two should change together. getDataValue also folds the mapped quality and
 * timestamp attributes into the status and source time. The remaining functions derive access
 * rights from the functional constraint and find enclosing nodes in the model tree.
 */
package com.garvozo.ignition.drivers.iec61850.ktx

import com.weldarex.iec61850.BitString
import com.weldarex.iec61850.ByteArray
import com.weldarex.iec61850.DataAttribute
import com.weldarex.iec61850.DataObject
import com.weldarex.iec61850.DateTime
import com.weldarex.iec61850.LogicalNode
import com.weldarex.iec61850.Node
import com.weldarex.iec61850.ReportControl
import com.weldarex.iec61850.Value

import java.util.Date

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.stack.core.OpcUaDataType
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime as UaDateTime

/**
 * Used only by the fallback branch of setDataValue; no other function here logs.
 */
private val logger: Logger = LoggerFactory.getLogger("com.garvozo.ignition.drivers.iec61850.DataAttributeKtx")

/**
 * Picks the type first and then the size in bits, so INTEGER with size 16 gives Int16. Any size
 * not listed falls back to Variant, and UNSIGNED has no 64-bit case, so a 64-bit unsigned
 * attribute is exposed as Variant.
 */
fun DataAttribute.getDataTypeId(): NodeId {
    val dataTypeId = when (this.GetType()) {
        Value.Type.BOOLEAN ->
            OpcUaDataType.Boolean.nodeId

        Value.Type.INTEGER ->
            when (GetTypeSize()) {
                8L -> OpcUaDataType.SByte.nodeId
                16L -> OpcUaDataType.Int16.nodeId
                32L -> OpcUaDataType.Int32.nodeId
                64L -> OpcUaDataType.Int64.nodeId
                else -> OpcUaDataType.Variant.nodeId
            }

        Value.Type.UNSIGNED ->
            when (GetTypeSize()) {
                8L -> OpcUaDataType.Byte.nodeId
                16L -> OpcUaDataType.UInt16.nodeId
                32L -> OpcUaDataType.UInt32.nodeId
                else -> OpcUaDataType.Variant.nodeId
            }

        Value.Type.FLOAT ->
            when (GetTypeSize()) {
                32L -> OpcUaDataType.Float.nodeId
                64L -> OpcUaDataType.Double.nodeId
                else -> OpcUaDataType.Variant.nodeId
            }

        Value.Type.STRING,
        Value.Type.MMSSTRING ->
            OpcUaDataType.String.nodeId

        // GENERALTIME is exposed as a String rather than a DateTime, and setDataValue writes it
        // back through SetStringValue.
        Value.Type.GENERALTIME ->
            OpcUaDataType.String.nodeId

        Value.Type.BINARYTIME ->
            OpcUaDataType.DateTime.nodeId

        Value.Type.UTCTIME ->
            OpcUaDataType.DateTime.nodeId

        Value.Type.OCTETSTRING ->
            OpcUaDataType.ByteString.nodeId

        // When no bit string value is present yet, UInt32 is assumed, which matches the 32-bit
        // default that setDataValue uses for writes.
        Value.Type.BITSTRING ->
            // Bit strings wider than 32 bits are exposed as strings
            GetBitStringValue()?.let { bitString ->
                if (bitString.NumBits() > 32) OpcUaDataType.String.nodeId else OpcUaDataType.UInt32.nodeId
            } ?: OpcUaDataType.UInt32.nodeId

        else ->
            OpcUaDataType.Variant.nodeId
    }

    return dataTypeId
}

// The same data type as a property; its getter is renamed on the JVM so it does not clash with getDataTypeId().
@get:JvmName("dataTypeId")
val DataAttribute.dataTypeId: NodeId
    get() = getDataTypeId()

/**
 * Validity maps good to GOOD, questionable to UNCERTAIN and anything else to BAD. Without a mapped
 * quality attribute, status stays null and the result is treated as GOOD.
 */
fun DataAttribute.getDataValue(): DataValue {
    val v = GetValue().toVariant()
    val attribute = GetMappedQuality()
    val quality = attribute?.GetQualityValue()
    val status = quality?.let {
        when {
            it.IsValidityGood() -> StatusCode.GOOD
            it.IsValidityQuestionable() -> StatusCode.UNCERTAIN
            else -> StatusCode.BAD
        }
    }

    val attribute1 = GetMappedTimestamp()
    val time = attribute1?.GetDateTime()
    // The source time is null when there is no mapped timestamp attribute; otherwise it is built
    // from that attribute's milliseconds since 1970.
    val sourceTime = time?.let { UaDateTime(Date(it.GetTimeInMilliSecondsSince1970())) }

    // A bad status replaces the value with a null variant but keeps the source time. The server
    // time is the moment of the call in both branches.
    return if (status?.isBad == true) {
        DataValue(Variant.NULL_VALUE, status, sourceTime, UaDateTime.now())
    } else {
        DataValue(v, status ?: StatusCode.GOOD, sourceTime, UaDateTime.now())
    }
}

/**
 * A value is written only when the variant holds exactly the Java type expected for this type and
 * size, so an Int sent to a 16-bit INTEGER, which expects a Short, is silently dropped. Sizes with
 * no branch, such as 64-bit UNSIGNED, also do nothing and log no warning.
 */
fun DataAttribute.setDataValue(value: DataValue) {
    when (GetType()) {
        Value.Type.BOOLEAN -> value.value.value.let { it as? Boolean }?.let { b ->
            if (b) {
                SetBooleanValue(1)
            } else {
                SetBooleanValue(0)
            }
        }

        Value.Type.INTEGER ->
            when (GetTypeSize()) {
                8L -> value.value.value.let { it as? Byte }?.let { SetIntValue(it.toInt()) }
                16L -> value.value.value.let { it as? Short }?.let { SetIntValue(it.toInt()) }
                32L -> value.value.value.let { it as? Int }?.let { SetIntValue(it) }
                64L -> value.value.value.let { it as? Long }?.let { SetInt64Value(it) }
            }

        Value.Type.UNSIGNED ->
            when (GetTypeSize()) {
                8L -> value.value.value.let { it as? UByte }?.let { SetUIntValue(it.toLong()) }
                16L -> value.value.value.let { it as? UShort }?.let { SetUIntValue(it.toLong()) }
                32L -> value.value.value.let { it as? UInteger }?.let { SetUIntValue(it.toLong()) }
            }

        Value.Type.FLOAT ->
            when (GetTypeSize()) {
                // A 32-bit float is widened to a double, because SetDoubleValue is the only setter
                // used for both sizes.
                32L -> value.value.value.let { it as? Float }?.let { SetDoubleValue(it.toDouble()) }
                64L -> value.value.value.let { it as? Double }?.let { SetDoubleValue(it.toDouble()) }
            }

        Value.Type.STRING,
        Value.Type.MMSSTRING ->
            value.value.value.let { it as? String }?.let { SetStringValue(it) }

            Value.Type.GENERALTIME ->
                value.value.value.let { it as? String }?.let { SetStringValue(it) }

        Value.Type.BINARYTIME,
        Value.Type.UTCTIME ->
            value.value.value.let { it as? UaDateTime }?.let {
                // javaTime is in milliseconds since 1970, the same unit that
                // SetTimeFromMilliSecondsSince1970 takes.
                SetDateTime(DateTime().apply { SetTimeFromMilliSecondsSince1970(it.javaTime) })
            }

        Value.Type.OCTETSTRING ->
            value.value.value.let { it as? ByteString }?.let {
                // The library array is filled one byte at a time. A null ByteString becomes an
                // empty array through bytesOrEmpty, so an empty octet string is written.
                ByteArray.makeNewUcharArray().apply {
                    it.bytesOrEmpty().forEach { byte ->
                        add(byte.toShort())
                    }
                    SetOctetStringValue(this)
                }
            }

        Value.Type.BITSTRING ->
            value.value.value.let { it as? UInteger }?.let {
                // Keeps the attribute's current width. For example, with a current 16-bit string
                // and an incoming value of 31, a 16-bit BitString is set from 31. With no current
                // value, 32 bits are used.
                val currBitStringValue = this.GetBitStringValue()
                val currNumBits = currBitStringValue?.NumBits() ?: 32
                val bitString = BitString(currNumBits)
                bitString.SetFromInt(it.toLong(), currNumBits)
                SetBitStringValue(bitString)
            }

        else -> logger.warn("setDataValue called for unhandled Value.Type: ${GetType()}")
    }
}

/**
 * A functional constraint in the listed set makes the attribute read-write. Any other code is
 * read-only, as is a null one.
 */
fun DataAttribute.getAccessLevels(): Set<AccessLevel> {
    val accessLevels = when (GetFC()) {
        "BR", "CF", "CO", "DC", "GO", "GS", "LG", "MS", "RP", "SE", "SP", "SV", "US" ->
            AccessLevel.READ_WRITE

        else ->
            AccessLevel.READ_ONLY
    }

    return accessLevels
}

/**
 * The search starts at the immediate parent, so the attribute itself is never returned. It stops
 * at the first DataObject or ReportControl and returns null once it passes the root.
 */
fun DataAttribute.getNearestDataObjectOrReportControlParent(): Node? {
    var parent = this.GetParent()
    while (parent != null) {
        if (parent is DataObject || parent is ReportControl) {
            return parent
        }
        parent = parent.GetParent()
    }
    return null
}

/**
 * Delegates to the library's GetLogicalNode instead of walking parents like the function above.
 */
fun DataAttribute.getNearestLogicalNodeParent(): LogicalNode? {
    return this.GetLogicalNode()
}
