/*
 * Turns a script value into the BACnet type that fits the target object's present value, then
 * writes it at the given priority. invoke looks up the object type from its numeric code, picks an
 * encoding for that type, and passes the result to RequestUtils.writeProperty through the device's
 * client. In every supported branch a null value is sent as a BACnet Null.
 */
package com.garvozo.ignition.drivers.bacnet.scripting

import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.drivers.bacnet.BacnetIpDevice
import com.serotonin.bacnet4j.type.enumerated.BinaryPV
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.Real
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import com.serotonin.bacnet4j.util.RequestUtils
import kotlinx.coroutines.CoroutineScope
import org.python.core.Py

/**
 * Writes a python value with a specific priority value to the indicated object.
 *
 * The supported object types are:
 *
 * - AnalogValue / AnalogOutput
 * - LargeAnalogValue
 * - BinaryValue / BinaryOutput
 * - MultiStateValue / MultiStateOutput
 *
 * @param device the BACnet device
 * @param objectType code for the object type to write to
 * @param value value to write
 * @param objectId instance id of the object
 * @param priority priority for the write
 */
internal class WriteWithPriorityTask(
    private val device: BacnetIpDevice,
    private val objectType: Int,
    private val value: Any?,
    private val objectId: Int,
    private val priority: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val client = device.client.get()
        val type = ObjectType.forId(objectType)
        val encodable = when {
            type == ObjectType.analogValue || type == ObjectType.analogOutput -> {
                // In BACnet, writing Null at a priority relinquishes that slot of the priority
                // array.
                if (value == null) {
                    Null()
                } else {
                    // Analog objects take a single-precision Real, so the value is first coerced
                    // to a float.
                    val v = TypeUtilities.coerceGeneric(value, Float::class.javaPrimitiveType) as Float
                    Real(v)
                }
            }
            type == ObjectType.largeAnalogValue -> {
                if (value == null) {
                    Null()
                } else {
                    val v = TypeUtilities.coerceGeneric(value, Double::class.javaPrimitiveType) as Double
                    // Large analog values use double precision. The BACnet Double type is fully
                    // qualified so it does not clash with kotlin.Double.
                    com.serotonin.bacnet4j.type.primitive.Double(v)
                }
            }
            type == ObjectType.binaryValue || type == ObjectType.binaryOutput -> {
                if (value == null) {
                    Null()
                } else {
                    val v = TypeUtilities.coerceGeneric(value, Boolean::class.javaPrimitiveType) as Boolean
                    // true maps to BinaryPV.active and false maps to BinaryPV.inactive.
                    if (v) BinaryPV.active else BinaryPV.inactive
                }
            }
            type == ObjectType.multiStateValue || type == ObjectType.multiStateOutput -> {
                if (value == null) {
                    Null()
                } else {
                    // Multi-state present values are unsigned integers, so a state of 3 is written
                    // as UnsignedInteger(3).
                    val v = TypeUtilities.coerceGeneric(value, Long::class.javaPrimitiveType) as Long
                    UnsignedInteger(v)
                }
            }
            else -> {
                // Any other object type, including a code that forId cannot match, raises a Python
                // TypeError naming the numeric code before any request is sent.
                throw Py.TypeError("prioritized write not supported for ObjectType: $objectType")
            }
        }
        // The write always targets presentValue with no array index.
        RequestUtils.writeProperty(
            client.localDevice,
            client.remoteDevice,
            ObjectIdentifier(objectType, objectId),
            PropertyIdentifier.presentValue,
            encodable,
            priority
        )
    }
}
