package com.garvozo.ignition.drivers.bacnet.scripting

import com.garvozo.ignition.drivers.bacnet.BacnetIpDevice
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.util.RequestUtils
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

/**
 * A generic "write" that takes arbitrary BACnet types as values,
 * and doesn't do any checking against the object type or property id.
 *
 * @param objectType the type of the object
 * @param objectId the instance number of the object
 * @param device the device that the object is on
 * @param propertyArrayIndex optional array index of property (if the property is an array)
 * @param propertyId any valid BACnet property identifier
 * @param encodable an object in the `com.serotonin.bacnet4j.type` namespace
 * @param priority priority of the write (when writing to a prioritized object)
 */
internal class WriteRawTask(
    private val objectType: ObjectType,
    private val objectId: Int,
    private val device: BacnetIpDevice,
    private val propertyArrayIndex: Int?,
    private val propertyId: PropertyIdentifier,
    private val encodable: Encodable,
    private val priority: AtomicReference<Int?>
) : suspend (CoroutineScope) -> Unit {

    /**
     * Neither the property nor the value type is checked against the object type, so a mismatch is
     * rejected only by the remote device.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The identifier pairs objectType with the instance number, e.g. analogValue and 3 name
        // analog value 3 on the remote device.
        val objectIdentifier = ObjectIdentifier(objectType, objectId)
        // The client is read when the task runs, not when it is built, so the write goes through
        // whatever client the device holds at that moment.
        val client = device.client.get()
        // A null index writes the whole property; otherwise only that element of an array property
        // is written.
        if (propertyArrayIndex == null) {
            // The priority must be set before invoke runs, because the !! throws a
            // NullPointerException if it is still null.
            RequestUtils.writeProperty(
                client.localDevice,
                client.remoteDevice,
                objectIdentifier,
                propertyId,
                encodable,
                priority.get()!!
            )
        } else {
            // The priority is read from the AtomicReference only at write time, so a priority set
            // after the task was built is the one sent.
            RequestUtils.writeProperty(
                client.localDevice,
                client.remoteDevice,
                objectIdentifier,
                propertyId,
                propertyArrayIndex,
                encodable,
                priority.get()!!
            )
        }
    }
}
