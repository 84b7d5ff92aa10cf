/*
 * Connects the OPC UA variables of a BACnet multi-state object node to that object's BACnet
 * properties. Present value and out-of-service get read-write delegates, and status flags gets a
 * read-only one. Present value and status flags also get a change-of-value key and a listener. The
 * listener converts each received BACnet value and stores it in the variable, or stores a null
 * value with an error status if the value has an unexpected type. The event-reporting child is
 * configured last, and only if the node has one.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.bacnet.objects.BACnetMultiStateTypeNode
import com.garvozo.ignition.drivers.bacnet.BacnetIpAddressSpace
import com.garvozo.ignition.drivers.bacnet.KEY_COV_KEY
import com.garvozo.ignition.drivers.bacnet.KEY_COV_LISTENER
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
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
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

fun configureMultiStateProperties(
    node: BACnetMultiStateTypeNode,
    objectId: ObjectIdentifier
) {
    // Starts with a status code and no value, which stays until a delegate or a change
    // notification replaces it.
    node.presentValueNode.value = DataValue(StatusCode(0x80F00000L))
    // Reads decode a BACnet UnsignedInteger, and writes encode an OPC UA UInteger back to BACnet.
    node.presentValueNode.setPropertyDelegate(
        ReadWritePropertyDelegate(
            objectId, PropertyIdentifier.presentValue,
            UnsignedInteger::decode, UInteger::encode)
    )
    // The key names the object and property whose change notifications this variable's listener
    // handles.
    node.presentValueNode[KEY_COV_KEY] =
        BacnetIpAddressSpace.CovKey(objectId, PropertyIdentifier.presentValue)
    node.presentValueNode[KEY_COV_LISTENER] = object : BacnetIpAddressSpace.CovListener {
        override fun onValuesReceived(values: List<PropertyValue>) {
            // Each entry overwrites the variable in turn, so if a batch has several entries only
            // the last one stays.
            values.forEach { propertyValue ->
                runCatching {
                    // A BACnet unsigned value of 5 becomes UInt32 5. Any other value type makes
                    // the cast throw, and onFailure stores a null value with an error status
                    // instead.
                    val value = propertyValue.value as UnsignedInteger
                    node.presentValueNode.value =
                        DataValue(Variant(Unsigned.uint(value.longValue())))
                }.onFailure {
                    node.presentValueNode.value = DataValue(Variant.NULL_VALUE, StatusCode(0x80020000L))
                }
            }
        }
    }

    // Matches the UInteger values that the listener and the delegate produce.
    node.presentValueNode.dataType = Identifiers.UInt32

    // Out-of-service has only the delegate, with no initial status and no change listener.
    node.outOfServiceNode.setPropertyDelegate(
        ReadWritePropertyDelegate(
            objectId, PropertyIdentifier.outOfService,
            com.serotonin.bacnet4j.type.primitive.Boolean::decode, Boolean::encode)
    )

    node.statusFlagsNode.value = DataValue(StatusCode(0x80F00000L))
    node.statusFlagsNode.setPropertyDelegate(
        ReadOnlyPropertyDelegate(
            objectId, PropertyIdentifier.statusFlags,
            StatusFlags::decode)
    )
    node.statusFlagsNode[KEY_COV_KEY] =
        BacnetIpAddressSpace.CovKey(objectId, PropertyIdentifier.statusFlags)
    node.statusFlagsNode[KEY_COV_LISTENER] = object : BacnetIpAddressSpace.CovListener {
        override fun onValuesReceived(values: List<PropertyValue>) {
            values.forEach { propertyValue ->
                runCatching {
                    val value = propertyValue.value as StatusFlags
                    // Converts the BACnet StatusFlags into the server's OPC UA form using its
                    // static encoding context before storing them.
                    val statusFlags = value.decode(node.nodeContext.server.staticEncodingContext)
                    node.statusFlagsNode.value = DataValue(Variant(statusFlags))
                }.onFailure {
                    node.statusFlagsNode.value = DataValue(Variant.NULL_VALUE, StatusCode(0x80020000L))
                }
            }
        }
    }

    // The event-reporting node is optional and is configured only when it is present.
    node.eventReportingNode?.let { configureEventReporting(it, objectId) }
}
