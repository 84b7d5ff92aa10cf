/*
 * Binds the OPC UA variable nodes of one BACnet multi-state object to that object's BACnet
 * properties. Present value and out-of-service get read/write delegates that convert between
 * BACnet primitives and OPC UA types, while status flags get a read-only delegate. Present value
 * and status flags also carry a COV key and listener, so change-of-value notifications overwrite
 * the node value directly. A value that cannot be converted becomes a null value with
 * Bad_InternalError.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateTypeNode
import com.garvozo.ignition.drivers.bacnet.BacnetIpAddressSpace
import com.garvozo.ignition.drivers.bacnet.KEY_COV_KEY
import com.garvozo.ignition.drivers.bacnet.KEY_COV_LISTENER
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadWritePropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.garvozo.ignition.drivers.bacnet.objects.serialization.encode
import com.garvozo.ignition.drivers.bacnet.set
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import com.serotonin.bacnet4j.type.primitive.Boolean as BACnetBoolean

fun configureMultiStateProperties(node: BACnetMultiStateTypeNode, objectId: ObjectIdentifier) {
    node.presentValueNode.apply {
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadWritePropertyDelegate<UnsignedInteger, UInteger>(
                objectId,
                PropertyIdentifier.presentValue,
                UnsignedInteger::decode,
                UInteger::encode
            )
        )
        // The COV key pairs this object with presentValue and is stored on the node next to the
        // listener below, under the shared keys.
        this[KEY_COV_KEY] =
            BacnetIpAddressSpace.CovKey(objectId, PropertyIdentifier.presentValue)
        this[KEY_COV_LISTENER] = object : BacnetIpAddressSpace.CovListener {
            override fun onValuesReceived(values: List<PropertyValue>) {
                // Values are written one after another, so if a notification carries several
                // entries, the node keeps the last one.
                values.forEach { pv ->
                    try {
                        // A non-UnsignedInteger value throws here, and the catch turns it into
                        // Bad_InternalError instead of letting it leave the listener. For example,
                        // a longValue of 3 becomes UInt32 3.
                        val multistateValue = pv.value as UnsignedInteger
                        node.presentValueNode.value = DataValue(Variant(Unsigned.uint(multistateValue.longValue())))
                    } catch (e: Throwable) {
                        node.presentValueNode.value =
                            DataValue(Variant.NULL_VALUE, StatusCode(StatusCodes.Bad_InternalError))
                    }
                }
            }
        }
        // UInt32 matches the UInteger values that both the delegate and the listener produce.
        dataType = Identifiers.UInt32
    }
    // Out-of-service is writable but has no COV listener, so its value only moves through the
    // delegate.
    node.outOfServiceNode.apply {
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadWritePropertyDelegate<BACnetBoolean, Boolean>(
                objectId,
                PropertyIdentifier.outOfService,
                BACnetBoolean::decode,
                Boolean::encode
            )
        )
    }
    node.statusFlagsNode.apply {
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadOnlyPropertyDelegate<StatusFlags, ExtensionObject>(
                objectId,
                PropertyIdentifier.statusFlags,
                StatusFlags::decode
            )
        )
        this[KEY_COV_KEY] =
            BacnetIpAddressSpace.CovKey(objectId, PropertyIdentifier.statusFlags)
        this[KEY_COV_LISTENER] = object : BacnetIpAddressSpace.CovListener {
            override fun onValuesReceived(values: List<PropertyValue>) {
                values.forEach { pv ->
                    try {
                        val flags = pv.value as StatusFlags
                        // This is the same StatusFlags::decode conversion the read-only delegate
                        // uses. It relies on the server's static encoding context.
                        val status0Flags = flags.decode(node.nodeContext.server.staticEncodingContext)
                        node.statusFlagsNode.value = DataValue(Variant(status0Flags))
                    } catch (e: Throwable) {
                        node.statusFlagsNode.value =
                            DataValue(Variant.NULL_VALUE, StatusCode(StatusCodes.Bad_InternalError))
                    }
                }
            }
        }
    }

    // The safe call skips event-reporting setup for nodes that have no such child.
    node.eventReportingNode?.apply {
        configureEventReporting(this, objectId)
    }
}
