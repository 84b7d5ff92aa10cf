/*
 * Extension functions expose IEC 61850 data attributes as OPC UA variables. getDataTypeId picks an
 * OPC UA built-in type from the attribute's value type and bit size, getDataValue reads the value
 * with its quality and timestamp, and setDataValue writes an incoming value back using the same
 * type and size cases. getAccessLevels derives read or read-write access from the functional
 * constraint, and the last two functions find enclosing nodes. A write takes effect only when the
 * incoming value's class matches the type that getDataTypeId advertises, so the two `when` blocks
 * must change together.
 */
package com.garvozo.ignition.drivers.iec61850.ktx

import com.weldarex.iec61850.BitString
import com.weldarex.iec61850.ByteArray
import com.weldarex.iec61850.DataAttribute
import com.weldarex.iec61850.DataObject
import com.weldarex.iec61850.LogicalNode
import com.weldarex.iec61850.Node
import com.weldarex.iec61850.ReportControl
import com.weldarex.iec61850.Value
import java.util.Date
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.stack.core.BuiltinDataType
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Used only by setDataValue, to report value types it does not handle.
 */
private val logger: Logger = LoggerFactory.getLogger("com.garvozo.ignition.drivers.iec61850.DataAttributeKtx")

fun DataAttribute.getDataTypeId(): NodeId {
    return when (GetType()) {
        Value.Type.BOOLEAN -> BuiltinDataType.Boolean.nodeId
        Value.Type.INTEGER -> {
            // GetTypeSize is a size in bits, so 16 maps to Int16, and any other size falls back to
            // Variant.
            when (GetTypeSize()) {
                8L -> BuiltinDataType.SByte.nodeId
                16L -> BuiltinDataType.Int16.nodeId
                32L -> BuiltinDataType.Int32.nodeId
                64L -> BuiltinDataType.Int64.nodeId
                else -> BuiltinDataType.Variant.nodeId
            }
        }
        Value.Type.UNSIGNED -> {
            // There is no 64-bit unsigned case here or in setDataValue, so such attributes are
            // advertised as Variant.
            when (GetTypeSize()) {
                8L -> BuiltinDataType.Byte.nodeId
                16L -> BuiltinDataType.UInt16.nodeId
                32L -> BuiltinDataType.UInt32.nodeId
                else -> BuiltinDataType.Variant.nodeId
            }
        }
        Value.Type.FLOAT -> {
            when (GetTypeSize()) {
                32L -> BuiltinDataType.Float.nodeId
                64L -> BuiltinDataType.Double.nodeId
                else -> BuiltinDataType.Variant.nodeId
            }
        }
        Value.Type.STRING, Value.Type.MMSSTRING -> BuiltinDataType.String.nodeId
        // General time is exposed as text, and setDataValue writes it back as a string.
        Value.Type.GENERALTIME -> BuiltinDataType.String.nodeId
        Value.Type.BINARYTIME -> BuiltinDataType.DateTime.nodeId
        Value.Type.UTCTIME -> BuiltinDataType.DateTime.nodeId
        Value.Type.OCTETSTRING -> BuiltinDataType.ByteString.nodeId
        // A bitstring of up to 32 bits, or one with no current value, is advertised as UInt32. A
        // 40-bit string is advertised as String, but setDataValue accepts only UInteger for
        // bitstrings.
        Value.Type.BITSTRING -> {
            val currBitStringVal = GetBitStringValue()
            if (currBitStringVal != null && currBitStringVal.NumBits() > 32) {
                BuiltinDataType.String.nodeId
            } else {
                BuiltinDataType.UInt32.nodeId
            }
        }
        else -> {
            BuiltinDataType.Variant.nodeId
        }
    }
}

fun DataAttribute.getDataValue(): DataValue {
    val v = GetValue().toVariant()
    // Quality is mapped to a status: good validity gives GOOD, questionable gives UNCERTAIN, and
    // anything else gives BAD. The status is null when the attribute has no mapped quality.
    val status: StatusCode? = GetMappedQuality()?.GetQualityValue()?.run {
        when {
            IsValidityGood() -> StatusCode.GOOD
            IsValidityQuestionable() -> StatusCode.UNCERTAIN
            else -> StatusCode.BAD
        }
    }
    // The source time is built from milliseconds since 1970. It is null when no timestamp is
    // mapped.
    val sourceTime = GetMappedTimestamp()?.GetDateTime()?.run {
        DateTime(Date(GetTimeInMilliSecondsSince1970()))
    }
    // With bad quality the status is kept, but the value is replaced by a null variant. The server
    // time is always the current time.
    if (status?.isBad == true) {
        return DataValue(Variant.NULL_VALUE, status, sourceTime, DateTime.now())
    }
    // An attribute without mapped quality is reported as GOOD.
    return DataValue(v, status ?: StatusCode.GOOD, sourceTime, DateTime.now())
}

fun DataAttribute.setDataValue(value: DataValue) {
    val v: Any = value.value.value
    // Every case uses a safe cast, so a value of the wrong class writes nothing and raises no
    // error. For example, an Int sent to a 16-bit integer attribute is ignored.
    when (GetType()) {
        Value.Type.BOOLEAN -> (v as? Boolean)?.let {
            if (it) {
                // Booleans are stored as 1 or 0.
                SetBooleanValue(1)
            } else {
                SetBooleanValue(0)
            }
        }
        Value.Type.INTEGER -> {
            when (GetTypeSize()) {
                // Widths up to 32 bits are widened to Int for SetIntValue, and only 64-bit values
                // go through SetInt64Value.
                8L -> (v as? Byte)?.let { SetIntValue(it.toInt()) }
                16L -> (v as? Short)?.let { SetIntValue(it.toInt()) }
                32L -> (v as? Int)?.let { SetIntValue(it) }
                64L -> (v as? Long)?.let { SetInt64Value(it) }
            }
        }
        Value.Type.UNSIGNED -> {
            when (GetTypeSize()) {
                // All unsigned widths are widened to Long for SetUIntValue.
                8L -> (v as? UByte)?.let { SetUIntValue(it.toLong()) }
                16L -> (v as? UShort)?.let { SetUIntValue(it.toLong()) }
                32L -> (v as? UInteger)?.let { SetUIntValue(it.toLong()) }
            }
        }
        Value.Type.FLOAT -> {
            when (GetTypeSize()) {
                // Both float widths are stored through SetDoubleValue.
                32L -> (v as? Float)?.let { SetDoubleValue(it.toDouble()) }
                64L -> (v as? Double)?.let { SetDoubleValue(it) }
            }
        }
        Value.Type.STRING, Value.Type.MMSSTRING -> (v as? String)?.let { SetStringValue(it) }
        Value.Type.GENERALTIME -> (v as? String)?.let { SetStringValue(it) }
        Value.Type.BINARYTIME, Value.Type.UTCTIME -> (v as? DateTime)?.let {
            val tmwTime = com.weldarex.iec61850.DateTime()
            // javaTime gives milliseconds since 1970, the same unit that getDataValue reads back.
            tmwTime.SetTimeFromMilliSecondsSince1970(it.javaTime)
            SetDateTime(tmwTime)
        }
        Value.Type.OCTETSTRING -> (v as? ByteString)?.let {
            val octList = ByteArray.makeNewUcharArray()
            // bytesOrEmpty turns a null ByteString into an empty octet string instead of failing.
            it.bytesOrEmpty().forEach { x ->
                octList.add(x.toShort())
            }
            SetOctetStringValue(octList)
        }
        Value.Type.BITSTRING -> (v as? UInteger)?.let {
            val currBitStringVal = GetBitStringValue()
            // The existing bit width is kept, with 32 used when there is no current value. For
            // example, for a 12-bit attribute, the value 5 becomes BitString(12) set from 5.
            val currNumBits = currBitStringVal?.NumBits() ?: 32
            val bitString = BitString(currNumBits)
            bitString.SetFromInt(it.toLong(), currNumBits)
            SetBitStringValue(bitString)
        }
        else -> {
            logger.warn("setDataValue called for unhandled Value.Type: ${GetType()}")
        }
    }
}

fun DataAttribute.getAccessLevels(): Set<AccessLevel> {
    // An attribute without a functional constraint is read-only.
    val funcConstraint = GetFC() ?: return AccessLevel.READ_ONLY
    // Only the constraints listed below are writable. Others, such as "ST" or "MX", fall through
    // to read-only.
    return when (funcConstraint) {
        "BR" -> AccessLevel.READ_WRITE // Buffered Report Control Block
        "CF" -> AccessLevel.READ_WRITE // Configuration, description and extension
        "CO" -> AccessLevel.READ_WRITE // Control
        "DC" -> AccessLevel.READ_WRITE // Description
        "GO" -> AccessLevel.READ_WRITE // Goose Control Block
        "GS" -> AccessLevel.READ_WRITE // GSSE Control Block
        "LG" -> AccessLevel.READ_WRITE // Log Control Block
        "MS" -> AccessLevel.READ_WRITE // Multicast Sampled Value Control Block
        "RP" -> AccessLevel.READ_WRITE // Unbuffered Report Control Block
        "SE" -> AccessLevel.READ_WRITE // Setting Group Editable
        "SP" -> AccessLevel.READ_WRITE // Setpoint
        "SV" -> AccessLevel.READ_WRITE // Substitution
        "US" -> AccessLevel.READ_WRITE // Unicasted Sampled Value Control Block
        else -> AccessLevel.READ_ONLY
    }
}

/**
 * Climbs the parent chain one node at a time and returns the first DataObject or ReportControl. It
 * returns null if it reaches the root first.
 */
fun DataAttribute.getNearestDataObjectOrReportControlParent(): Node? {
    var parentNode = GetParent()
    while (parentNode != null) {
        if (parentNode is DataObject || parentNode is ReportControl) {
            return parentNode
        } else {
            parentNode = parentNode.GetParent()
        }
    }
    return null
}

/**
 * Delegates to GetLogicalNode without walking the tree.
 */
fun DataAttribute.getNearestLogicalNodeParent(): LogicalNode? {
    return GetLogicalNode()
}
