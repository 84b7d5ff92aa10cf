/*
 * Makes, for one class of read target, a suspending reader that passes a whole group of targets,
 * with the read context, max age and timestamps to return, to the space's read method for that
 * subtype. It works with ReadTargetGroupKey: targets grouped by runtime class are read one batch
 * at a time, and each batch yields a list of DataValue.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn

internal class ReadTargetGroupReader(
    private val space: ModelAddressSpace,
    private val context: AddressSpace.ReadContext,
    private val maxAge: Double,
    private val timestamps: TimestampsToReturn,
) : (Class<ModelAddressSpace.ReadTarget>) -> suspend (List<ModelAddressSpace.ReadTarget>) -> List<DataValue> {

    override fun invoke(targetClass: Class<ModelAddressSpace.ReadTarget>):
        suspend (List<ModelAddressSpace.ReadTarget>) -> List<DataValue> {
        // targets.first() throws on an empty list, so each group passed in must be non-empty. The
        // unchecked casts below hold only while every target in the group has the same class.
        return { targets ->
            // all targets in a group share one class, so the first decides how the group is read
            when (targets.first()) {
                is ModelAddressSpace.ReadTarget.LocalAttribute -> space.readLocalAttributes(
                    context, maxAge, timestamps, targets as List<ModelAddressSpace.ReadTarget.LocalAttribute>,
                )

                is ModelAddressSpace.ReadTarget.DeviceDataAttributeValue -> space.readDeviceDataAttributes(
                    context, maxAge, timestamps, targets as List<ModelAddressSpace.ReadTarget.DeviceDataAttributeValue>,
                )
            }
        }
    }
}
