/*
 * Converts a nullable IEC 61850 value into an OPC UA Variant. It picks the Java or Milo type from
 * the value's MMS type and its bit size, so the Variant carries a type of matching width and
 * signedness.
 */
package com.garvozo.ignition.drivers.iec61850.ktx

import com.weldarex.iec61850.Value
import java.util.Date
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("ValueKtx")

/**
 * A null receiver returns the shared null Variant, and sizes or types with no mapping give a
 * Variant holding null.
 */
fun Value?.toVariant(): Variant {
    if (this == null) {
        return Variant.NULL_VALUE
    }

    /*
     * Build the value according to the MMS type description.
     */
    val typedValue = when (GetType()) {
        Value.Type.BOOLEAN -> this.GetBooleanValue()
        Value.Type.INTEGER -> {
            // Sizes are in bits, and the 8 and 16 bit cases narrow the int, so 300 would become
            // the byte 44.
            when (GetTypeSize()) {
                8L -> GetIntValue().toByte()
                16L -> GetIntValue().toShort()
                32L -> GetIntValue()
                64L -> GetInt64Value()
                else -> null
            }
        }
        Value.Type.UNSIGNED -> {
            when (GetTypeSize()) {
                8L -> Unsigned.ubyte(this.GetUIntValue())
                // The 16-bit case converts to Int before building the UShort.
                16L -> Unsigned.ushort(this.GetUIntValue().toInt())
                32L -> Unsigned.uint(this.GetUIntValue())
                else -> null
            }
        }
        Value.Type.FLOAT -> {
            when (GetTypeSize()) {
                // A 32-bit float is read as a double and then narrowed, so the Variant holds a
                // Float.
                32L -> this.GetDoubleValue().toFloat()
                64L -> this.GetDoubleValue()
                else -> null
            }
        }
        Value.Type.BINARYTIME,
        Value.Type.UTCTIME -> {
            // Both time kinds are mapped to a DateTime through epoch milliseconds.
            DateTime(Date(this.GetDateTime().GetTimeInMilliSecondsSince1970()))
        }
        Value.Type.STRING,
        Value.Type.MMSSTRING,
        Value.Type.GENERALTIME -> {
            this.GetStringValue()
        }
        Value.Type.OCTETSTRING -> {
            val octetString = this.GetOctetStringValue()
            // Each octet is narrowed to a signed Byte, so 200 is stored as -56.
            ByteString.of(ByteArray(octetString.size.toInt()) { i -> octetString.getAt(i).toByte() })
        }
        Value.Type.BITSTRING -> {
            val bitString = this.GetBitStringValue()
            when {
                bitString == null -> null
                // Bit strings of up to 32 bits become a UInteger, and longer ones fall back to
                // their text form.
                bitString.NumBits() <= 32 -> Unsigned.uint(bitString.GetIntValue())
                else -> bitString.AsString()
            }
        }

        else -> {
            // Any type not listed above is logged and mapped to null.
            logger.warn("returning null for Value.Type=${GetType()}")
            null
        }
    }

    return Variant(typedValue)
}
