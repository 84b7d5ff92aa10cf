/*
 * Converts values between bacnet4j property types and the OPC UA BACnet model types through
 * extension functions: each decode goes from bacnet4j to the OPC UA side, and each encode goes
 * back. Enumerations are mapped through their integer value. The structures for status flags,
 * event transition bits and timestamps are built and then wrapped with ExtensionObject.encode,
 * using the encoding context that every function takes. TimeStamp decoding reuses DateTime
 * decoding. The functions share no state, so they can be called in any order.
 */
package com.garvozo.ignition.drivers.bacnet.objects.serialization

import com.digitalpetri.opcua.models.bacnet.types.BACnetAddress
import com.digitalpetri.opcua.models.bacnet.types.BACnetAddressBinding
import com.digitalpetri.opcua.models.bacnet.types.BACnetBinaryPV
import com.digitalpetri.opcua.models.bacnet.types.BACnetDate
import com.digitalpetri.opcua.models.bacnet.types.BACnetDateTime
import com.digitalpetri.opcua.models.bacnet.types.BACnetDayOfMonth
import com.digitalpetri.opcua.models.bacnet.types.BACnetDayOfWeek
import com.digitalpetri.opcua.models.bacnet.types.BACnetDeviceStatus
import com.digitalpetri.opcua.models.bacnet.types.BACnetEventTransitionBits
import com.digitalpetri.opcua.models.bacnet.types.BACnetMonth
import com.digitalpetri.opcua.models.bacnet.types.BACnetNotifyType
import com.digitalpetri.opcua.models.bacnet.types.BACnetObjectTypeSupportedBits
import com.digitalpetri.opcua.models.bacnet.types.BACnetPolarity
import com.digitalpetri.opcua.models.bacnet.types.BACnetPriorityValue
import com.digitalpetri.opcua.models.bacnet.types.BACnetSegmentation
import com.digitalpetri.opcua.models.bacnet.types.BACnetServicesSupportedBits
import com.digitalpetri.opcua.models.bacnet.types.BACnetStatusFlags
import com.digitalpetri.opcua.models.bacnet.types.BACnetTime
import com.digitalpetri.opcua.models.bacnet.types.BACnetTimeStamp
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.constructed.AddressBinding
import com.serotonin.bacnet4j.type.constructed.DateTime
import com.serotonin.bacnet4j.type.constructed.EventTransitionBits
import com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported
import com.serotonin.bacnet4j.type.constructed.PriorityArray
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.constructed.ServicesSupported
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.constructed.TimeStamp
import com.serotonin.bacnet4j.type.enumerated.BinaryPV
import com.serotonin.bacnet4j.type.enumerated.DeviceStatus
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits
import com.serotonin.bacnet4j.type.enumerated.EventState
import com.serotonin.bacnet4j.type.enumerated.NotifyType
import com.serotonin.bacnet4j.type.enumerated.Polarity
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.enumerated.Segmentation
import com.serotonin.bacnet4j.type.primitive.Boolean
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.Double
import com.serotonin.bacnet4j.type.primitive.Enumerated
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.Real
import com.serotonin.bacnet4j.type.primitive.SignedInteger
import com.serotonin.bacnet4j.type.primitive.Unsigned16
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger

import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.structured.EUInformation

/**
 * The device's instance number becomes a UInteger and its network number a UShort. The MAC address
 * bytes are wrapped in a ByteString, which together with the network number forms the
 * BACnetAddress.
 */
internal fun AddressBinding.decode(context: SerializationContext) = BACnetAddressBinding(
    Unsigned.uint(deviceObjectIdentifier.instanceNumber),
    BACnetAddress(Unsigned.ushort(deviceAddress.networkNumber.intValue()), ByteString.of(deviceAddress.macAddress.bytes))
)

/**
 * Looks up the model constant by the integer value. If from returns null for a value it has no
 * constant for, the !! throws NullPointerException, so an unknown value fails the decode rather
 * than yielding null.
 */
internal fun DeviceStatus.decode(context: SerializationContext) =
    BACnetDeviceStatus.from(intValue())!!

/**
 * Same lookup rule as DeviceStatus decoding: an unmapped integer throws at the !!.
 */
internal fun Segmentation.decode(context: SerializationContext) =
    BACnetSegmentation.from(intValue())!!

internal fun ObjectTypesSupported.decode(context: SerializationContext): BACnetObjectTypeSupportedBits? =
    null // TODO bit string serialization for these

internal fun ServicesSupported.decode(context: SerializationContext): BACnetServicesSupportedBits? =
    null // TODO bit string serialization for these

/**
 * Inside this file, Boolean and Double name the imported bacnet4j classes, so the Kotlin types
 * must be written as kotlin.Boolean and kotlin.Double.
 */
internal fun Boolean.decode(context: SerializationContext) = booleanValue()
internal fun Double.decode(context: SerializationContext) = doubleValue()
internal fun kotlin.Double.encode(context: SerializationContext) = Double(this)

/**
 * Same lookup rule as DeviceStatus decoding: an unmapped integer throws at the !!.
 */
internal fun BinaryPV.decode(context: SerializationContext) =
    BACnetBinaryPV.from(intValue())!!

/**
 * The when is an expression with no else branch, so it compiles only while it covers every
 * BACnetBinaryPV constant. Adding a constant forces a new branch here.
 */
internal fun BACnetBinaryPV.encode(context: SerializationContext) =  when (this){
    BACnetBinaryPV.ACTIVE -> BinaryPV.active
    BACnetBinaryPV.INACTIVE -> BinaryPV.inactive
}

internal fun CharacterString.decode(context: SerializationContext): String =
    value

/**
 * Returns the raw integer rather than a model enumeration, so callers get the numeric event state.
 */
internal fun EventState.decode(context: SerializationContext) =
    intValue()

/**
 * The three transition flags are copied into the model structure, which is then serialized with
 * the context into an ExtensionObject.
 */
internal fun EventTransitionBits.decode(context: SerializationContext): ExtensionObject = BACnetEventTransitionBits.Builder()
        .setToNormal(isToNormal)
        .setToFault(isToFault)
        .setToOffnormal(isToOffnormal)
        .build()
    .let {
        ExtensionObject.encode(context, it)
    }


/**
 * Decodes the values of this [SequenceOf] with [decoder] into an array of T, dropping null results.
 */
internal inline fun <E: Encodable, reified T> SequenceOf<E>.decode(context: SerializationContext, decoder: E.(SerializationContext) -> T?): Array<T> {
    // The reified T is needed so toTypedArray can create an Array<T> at runtime. For example,
    // three values whose decoder returns null for one yield an array of length two.
    return this.values
        .mapNotNull { it.decoder(context) }
        .toTypedArray<T>()
}


/**
 * Like EventState, the identifier is passed through as its integer value.
 */
internal fun PropertyIdentifier.decode(context: SerializationContext) = intValue()

internal fun Real.decode(context: SerializationContext) = floatValue()

/**
 * Produces the bacnet4j Boolean, named by the return type, from a Kotlin Boolean.
 */
internal fun kotlin.Boolean.encode(context: SerializationContext): Boolean = Boolean.valueOf(this)

internal fun Float.encode(context: SerializationContext) = Real(this)

/**
 * The four status flags are copied one to one and then wrapped with the same ExtensionObject
 * encoding as the event transition bits.
 */
internal fun StatusFlags.decode(context: SerializationContext): ExtensionObject {
    return BACnetStatusFlags.Builder()
        .setInAlarm(this.isInAlarm)
        .setFault(this.isFault)
        .setOverridden(this.isOverridden)
        .setOutOfService(this.isOutOfService)
        .build()
        .let {
            ExtensionObject.encode(context, it)
        }
}

internal fun TimeStamp.decode(context: SerializationContext): ExtensionObject {
    val timestamp = this

    // The branches are checked in order (date-time, sequence number, time) and the first true one
    // wins. A timestamp matching none of them throws IllegalArgumentException, with the timestamp
    // in the message.
    val stamp = when {
        timestamp.isDateTime -> {
            val dateTime = timestamp.dateTime.decode(context)
            BACnetTimeStamp.ofDateTime(dateTime)
        }

        timestamp.isSequenceNumber -> {
            // The sequence number is carried as a UShort in the model timestamp.
            val sequenceNumber = Unsigned.ushort(timestamp.sequenceNumber.intValue())
            BACnetTimeStamp.ofSequenceNumber(sequenceNumber)
        }

        timestamp.isTime -> {
            val time = timestamp.time
            // Each time field becomes a UByte, as in DateTime decoding.
            BACnetTimeStamp.ofTime(
                BACnetTime(
                    Unsigned.ubyte(time.hour),
                    Unsigned.ubyte(time.minute),
                    Unsigned.ubyte(time.second),
                    Unsigned.ubyte(time.hundredth)
                )
            )
        }

        else -> throw IllegalArgumentException("TimeStamp: $timestamp")
    }

    return ExtensionObject.encode(context, stamp)
}

internal fun DateTime.decode(context: SerializationContext) = BACnetDateTime(
    BACnetDate(
        Unsigned.ushort(this.date.year),
        BACnetMonth.from(this.date.month.id.toInt() and 0xFF),
        BACnetDayOfMonth.from(this.date.day),
        BACnetDayOfWeek.from(this.date.dayOfWeek.id)
    ),
    BACnetTime(
        Unsigned.ubyte(this.time.hour),
        Unsigned.ubyte(this.time.minute),
        Unsigned.ubyte(this.time.second),
        Unsigned.ubyte(this.time.hundredth)
    )
)

/**
 * The bacnet4j value is read through intValue and converted to a UInteger.
 */
internal fun UnsignedInteger.decode(context: SerializationContext): UInteger = Unsigned.uint(intValue())

/**
 * toLong keeps the full unsigned range, so 4294967295 stays positive when passed to
 * UnsignedInteger.
 */
internal fun UInteger.encode(context: SerializationContext) = UnsignedInteger(this.toLong())

internal fun Unsigned16.decode(context: SerializationContext): UShort = Unsigned.ushort(intValue())

/**
 * The unit id is the enumeration's integer value, and the display name is its toString text in
 * English. The description is left as the null LocalizedText.
 */
internal fun EngineeringUnits.decode(context: SerializationContext) = EUInformation(
    "http://opcfoundation.org/UA/BACnet/",
    intValue(),
    LocalizedText.english(this.toString()),
    LocalizedText.NULL_VALUE
)

/**
 * Same lookup rule as DeviceStatus decoding: an unmapped integer throws at the !!.
 */
internal fun Polarity.decode(context: SerializationContext) = BACnetPolarity.from(intValue())!!

/**
 * Maps each entry to a model priority value, so the result has one element per entry. An entry
 * whose runtime type matches no branch becomes a null priority value rather than being dropped.
 */
internal fun PriorityArray.decode(context: SerializationContext): Array<BACnetPriorityValue> = this
    .map { item ->
        val pv = item.value

        // The first matching type wins. Unsigned integers are read as long and converted with
        // Unsigned.ulong, and signed integers are read as long.
        when (pv) {
            is Null -> BACnetPriorityValue.ofNull()
            is Real -> BACnetPriorityValue.ofReal(pv.floatValue())
            is Enumerated -> BACnetPriorityValue.ofEnumerated(pv.intValue())
            is UnsignedInteger -> BACnetPriorityValue.ofUnsigned(Unsigned.ulong(pv.longValue()))
            is Boolean -> BACnetPriorityValue.ofBoolean(pv.booleanValue())
            is SignedInteger -> BACnetPriorityValue.ofSigned(pv.longValue())
            is Double -> BACnetPriorityValue.ofDouble(pv.doubleValue())
            else -> BACnetPriorityValue.ofNull()
        }
    }
    .toTypedArray()

/**
 * Same lookup rule as DeviceStatus decoding: an unmapped integer throws at the !!.
 */
internal fun NotifyType.decode(context: SerializationContext) = BACnetNotifyType.from(intValue())!!
