/*
 * Converts DNP3 measurement points from the stepfunc library into Eclipse Milo OPC UA DataValues,
 * and gives the OPC UA data type NodeId to declare for each DNP3 variation. Each toDataValue
 * overload follows the same path: it derives a status from the point's flags (or forces GOOD),
 * stamps the server time as now, takes the source time from the point's timestamp or falls back to
 * the server time, and picks the Variant's numeric type from the variation. The object holds no
 * state, so calls can come in any order and from any thread. getDataTypeId's types line up with
 * the Variants built for the static variations it lists.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import io.stepfunc.dnp3.AnalogInput
import io.stepfunc.dnp3.AnalogOutputStatus
import io.stepfunc.dnp3.BinaryInput
import io.stepfunc.dnp3.BinaryOutputStatus
import io.stepfunc.dnp3.Counter
import io.stepfunc.dnp3.DoubleBit
import io.stepfunc.dnp3.DoubleBitBinaryInput
import io.stepfunc.dnp3.Flag
import io.stepfunc.dnp3.Flags
import io.stepfunc.dnp3.FrozenAnalogInput
import io.stepfunc.dnp3.FrozenCounter
import io.stepfunc.dnp3.OctetString
import io.stepfunc.dnp3.TimeQuality
import io.stepfunc.dnp3.Timestamp
import io.stepfunc.dnp3.Variation

import java.util.Date

import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

object Dnp3toOpcUa {
    // A point that is not flagged ONLINE is reported with a bad status.
    fun Flags.toStatusCode(): StatusCode =
        if ((value.toInt() and Flag.ONLINE.toInt()) != Flag.ONLINE.toInt()) {
            StatusCode(0x808D0000L)
        } else {
            StatusCode.GOOD
        }

    /**
     * Points with INVALID_TIME give null so that callers can substitute the server time. Every
     * other quality is accepted, and the raw value is read as epoch milliseconds through
     * java.util.Date.
     */
    fun Timestamp.toDateTime(): DateTime? =
        when (this.quality) {
            TimeQuality.INVALID_TIME -> null
            else -> DateTime(Date(this.value.toLong()))
        }

    fun toDataValue(point: BinaryInput, variation: Variation): DataValue = with(point) {
        // GROUP1_VAR1 is the packed DNP3 form with no flag octet, so its flags carry nothing and
        // the status is forced to GOOD.
        val status = if (variation == Variation.GROUP1_VAR1) StatusCode.GOOD else this.flags.toStatusCode()
        val serverTime = DateTime.now()
        // If the device sent no usable time, the source and server timestamps are equal.
        val sourceTime = this.time.toDateTime() ?: serverTime

        // A bad status replaces the value with null, but both timestamps are still reported.
        val value = if (status.isBad) Variant.NULL_VALUE else Variant(this.value)
        return DataValue(value, status, sourceTime, serverTime)
    }

    fun toDataValue(point: DoubleBitBinaryInput, variation: Variation): DataValue = with(point) {
        val status = if (variation == Variation.GROUP3_VAR1) StatusCode.GOOD else this.flags.toStatusCode()
        val serverTime = DateTime.now()
        val sourceTime = this.time.toDateTime() ?: serverTime

        // The double-bit state becomes an Int32 code from 0 to 3, which matches the Int32 type
        // that getDataTypeId declares for group 3. For example, DETERMINED_ON gives 2. Any enum
        // value not listed here gives null with the status left unchanged.
        val value = if (status.isBad) Variant.NULL_VALUE else when (this.value) {
            DoubleBit.INTERMEDIATE -> Variant(0)
            DoubleBit.DETERMINED_OFF -> Variant(1)
            DoubleBit.DETERMINED_ON -> Variant(2)
            DoubleBit.INDETERMINATE -> Variant(3)
            else -> Variant.NULL_VALUE
        }

        return DataValue(value, status, sourceTime, serverTime)
    }

    fun toDataValue(point: BinaryOutputStatus, variation: Variation): DataValue = with(point) {
        val status = if (variation == Variation.GROUP10_VAR1) StatusCode.GOOD else this.flags.toStatusCode()
        val serverTime = DateTime.now()
        val sourceTime = this.time.toDateTime() ?: serverTime

        val value = if (status.isBad) Variant.NULL_VALUE else Variant(this.value)
        return DataValue(value, status, sourceTime, serverTime)
    }

    fun toDataValue(point: AnalogInput, variation: Variation): DataValue = with(point) {
        val status = when (variation) {
            // These are the 32-bit and 16-bit DNP3 variations without flags, so their status is
            // always GOOD.
            Variation.GROUP30_VAR3, Variation.GROUP30_VAR4 -> StatusCode.GOOD
            else -> this.flags.toStatusCode()
        }
        val serverTime = DateTime.now()
        val sourceTime = this.time.toDateTime() ?: serverTime

        // The double is narrowed to the declared width. toInt truncates, so 12.7 gives 12. The
        // 16-bit path wraps instead of clamping: 40000.0 becomes 40000, and toShort turns that
        // into -25536.
        val value = if (status.isBad) Variant.NULL_VALUE else when (variation) {
            Variation.GROUP30_VAR3, Variation.GROUP30_VAR1 -> Variant(this.value.toInt())
            Variation.GROUP30_VAR4, Variation.GROUP30_VAR2 -> Variant(this.value.toInt().toShort())
            Variation.GROUP30_VAR5 -> Variant(this.value.toFloat())
            Variation.GROUP30_VAR6 -> Variant(this.value)

            // Event variations use the same widths as the static ones. getDataTypeId has no case
            // for group 32, so it declares BaseDataType for them.
            Variation.GROUP32_VAR1, Variation.GROUP32_VAR3 -> Variant(this.value.toInt())
            Variation.GROUP32_VAR2, Variation.GROUP32_VAR4 -> Variant(this.value.toInt().toShort())
            Variation.GROUP32_VAR5, Variation.GROUP32_VAR7 -> Variant(this.value.toFloat())
            Variation.GROUP32_VAR6, Variation.GROUP32_VAR8 -> Variant(this.value)

            else -> Variant(this.value)
        }
        return DataValue(value, status, sourceTime, serverTime)
    }

    fun toDataValue(point: FrozenAnalogInput, variation: Variation): DataValue = with(point) {
        val status = when (variation) {
            // GROUP31_VAR5 and VAR6 are the frozen-analog variations without flags, so their
            // status is forced to GOOD.
            Variation.GROUP31_VAR5, Variation.GROUP31_VAR6 -> StatusCode.GOOD
            else -> this.flags.toStatusCode()
        }
        val serverTime = DateTime.now()
        val sourceTime = this.time.toDateTime() ?: serverTime

        // The narrowing rules match AnalogInput, including the 16-bit wrap-around. getDataTypeId
        // lists no group 31 or group 33 variation.
        val value = if (status.isBad) Variant.NULL_VALUE else when (variation) {
            Variation.GROUP31_VAR5 -> Variant(this.value.toInt())
            Variation.GROUP31_VAR6 -> Variant(this.value.toInt().toShort())
            Variation.GROUP31_VAR1, Variation.GROUP31_VAR3 -> Variant(this.value.toInt())
            Variation.GROUP31_VAR2, Variation.GROUP31_VAR4 -> Variant(this.value.toInt().toShort())
            Variation.GROUP31_VAR7 -> Variant(this.value.toFloat())
            Variation.GROUP31_VAR8 -> Variant(this.value)

            Variation.GROUP33_VAR1, Variation.GROUP33_VAR3 -> Variant(this.value.toInt())
            Variation.GROUP33_VAR2, Variation.GROUP33_VAR4 -> Variant(this.value.toInt().toShort())
            Variation.GROUP33_VAR5, Variation.GROUP33_VAR7 -> Variant(this.value.toFloat())
            Variation.GROUP33_VAR6, Variation.GROUP33_VAR8 -> Variant(this.value)

            else -> Variant(this.value)
        }
        return DataValue(value, status, sourceTime, serverTime)
    }

    fun toDataValue(point: Counter, variation: Variation): DataValue = with(point) {
        val status = when (variation) {
            // VAR5 and VAR6 are the counter variations without flags, so their status is always
            // GOOD.
            Variation.GROUP20_VAR6, Variation.GROUP20_VAR5 -> StatusCode.GOOD
            else -> this.flags.toStatusCode()
        }
        val serverTime = DateTime.now()
        val sourceTime = this.time.toDateTime() ?: serverTime

        // The 32-bit case goes through a Long, so counts above Int.MAX_VALUE, such as 3000000000,
        // stay positive as UInt32. The 16-bit case is wrapped as UInt16, matching getDataTypeId.
        val value = if (status.isBad) Variant.NULL_VALUE else when (variation) {
            Variation.GROUP20_VAR5, Variation.GROUP20_VAR1 -> Variant(Unsigned.uint(this.value.toLong()))
            Variation.GROUP20_VAR6, Variation.GROUP20_VAR2 -> Variant(Unsigned.ushort(this.value.toInt()))

            Variation.GROUP22_VAR1, Variation.GROUP22_VAR5 -> Variant(Unsigned.uint(this.value.toLong()))
            Variation.GROUP22_VAR2, Variation.GROUP22_VAR6 -> Variant(Unsigned.ushort(this.value.toInt()))

            else -> Variant(Unsigned.uint(this.value.toLong()))
        }
        return DataValue(value, status, sourceTime, serverTime)
    }

    fun toDataValue(point: FrozenCounter, variation: Variation): DataValue = with(point) {
        val status = when (variation) {
            // VAR9 and VAR10 are the frozen-counter variations without flags. The other listed
            // variations take their status from the flags.
            Variation.GROUP21_VAR9, Variation.GROUP21_VAR10 -> StatusCode.GOOD
            else -> this.flags.toStatusCode()
        }
        val serverTime = DateTime.now()
        val sourceTime = this.time.toDateTime() ?: serverTime

        val value = if (status.isBad) Variant.NULL_VALUE else when (variation) {
            // VAR1, VAR5 and VAR9 are the 32-bit forms and VAR2, VAR6 and VAR10 are the 16-bit
            // ones. Only VAR1, VAR2, VAR5 and VAR6 have a case in getDataTypeId.
            Variation.GROUP21_VAR9, Variation.GROUP21_VAR1, Variation.GROUP21_VAR5 -> Variant(Unsigned.uint(this.value.toLong()))
            Variation.GROUP21_VAR10, Variation.GROUP21_VAR2, Variation.GROUP21_VAR6 -> Variant(Unsigned.ushort(this.value.toInt()))

            Variation.GROUP23_VAR1, Variation.GROUP23_VAR5 -> Variant(Unsigned.uint(this.value.toLong()))
            Variation.GROUP23_VAR2, Variation.GROUP23_VAR6 -> Variant(Unsigned.ushort(this.value.toInt()))

            else -> Variant(Unsigned.uint(this.value.toLong()))
        }
        return DataValue(value, status, sourceTime, serverTime)
    }

    fun toDataValue(point: AnalogOutputStatus, variation: Variation): DataValue = with(point) {
        // Unlike the other overloads, no variation here bypasses the flags, so the status always
        // comes from the ONLINE bit.
        val status = this.flags.toStatusCode()
        val serverTime = DateTime.now()
        val sourceTime = this.time.toDateTime() ?: serverTime

        // Group 40 values are static and group 42 values are events, and both are narrowed the
        // same way as analog inputs.
        val value = if (status.isBad) Variant.NULL_VALUE else when (variation) {
            Variation.GROUP40_VAR1 -> Variant(this.value.toInt())
            Variation.GROUP40_VAR2 -> Variant(this.value.toInt().toShort())
            Variation.GROUP40_VAR3 -> Variant(this.value.toFloat())
            Variation.GROUP40_VAR4 -> Variant(this.value)

            Variation.GROUP42_VAR1, Variation.GROUP42_VAR3 -> Variant(this.value.toInt())
            Variation.GROUP42_VAR2, Variation.GROUP42_VAR4 -> Variant(this.value.toInt().toShort())
            Variation.GROUP42_VAR5, Variation.GROUP42_VAR7 -> Variant(this.value.toFloat())
            Variation.GROUP42_VAR6, Variation.GROUP42_VAR8 -> Variant(this.value)

            else -> Variant(this.value)
        }
        return DataValue(value, status, sourceTime, serverTime)
    }

    fun toDataValue(point: OctetString, asString: Boolean): DataValue = with(point) {
        // Each element of the octet string is converted to a signed byte, so values from 128 to
        // 255 keep their bit pattern in the array.
        val bytes = this.value.map { it.toByte() }.toByteArray()
        // In UTF-8 mode, malformed byte sequences become replacement characters rather than
        // failing. In the other mode the raw bytes are passed through unchanged.
        val value = if (asString) Variant(bytes.toString(Charsets.UTF_8)) else Variant(ByteString.of(bytes))
        // Octet strings carry no flags or time, so the status is always GOOD and only the current
        // time is passed as a timestamp.
        return DataValue(value, StatusCode.GOOD, DateTime.now())
    }

    /**
     * The variations with 0 (for groups 1, 3 and 10) share a type with their concrete variations,
     * so a point can be declared before its exact variation is known. Any variation not listed
     * falls back to BaseDataType.
     */
    fun getDataTypeId(variation: Variation, octetStringsAreStrings: Boolean): NodeId = when (variation) {
        Variation.GROUP1_VAR1, Variation.GROUP1_VAR0, Variation.GROUP1_VAR2 -> NodeIds.Boolean
        Variation.GROUP3_VAR1, Variation.GROUP3_VAR0, Variation.GROUP3_VAR2 -> NodeIds.Int32
        Variation.GROUP10_VAR1, Variation.GROUP10_VAR0, Variation.GROUP10_VAR2 -> NodeIds.Boolean
        Variation.GROUP30_VAR3, Variation.GROUP30_VAR1 -> NodeIds.Int32
        Variation.GROUP30_VAR4, Variation.GROUP30_VAR2 -> NodeIds.Int16
        Variation.GROUP30_VAR5 -> NodeIds.Float
        Variation.GROUP30_VAR6 -> NodeIds.Double
        Variation.GROUP20_VAR5, Variation.GROUP20_VAR1 -> NodeIds.UInt32
        Variation.GROUP20_VAR6, Variation.GROUP20_VAR2 -> NodeIds.UInt16
        Variation.GROUP21_VAR1, Variation.GROUP21_VAR5 -> NodeIds.UInt32
        Variation.GROUP21_VAR2, Variation.GROUP21_VAR6 -> NodeIds.UInt16
        Variation.GROUP40_VAR1 -> NodeIds.Int32
        Variation.GROUP40_VAR2 -> NodeIds.Int16
        Variation.GROUP40_VAR3 -> NodeIds.Float
        Variation.GROUP40_VAR4 -> NodeIds.Double
        // Pass the same setting as the asString argument of the OctetString overload, so that the
        // declared type matches the Variant actually produced.
        Variation.GROUP110 -> if (octetStringsAreStrings) NodeIds.String else NodeIds.ByteString
        else -> NodeIds.BaseDataType
    }
}
