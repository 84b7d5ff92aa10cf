/*
 * Links the OPC UA nodes of a BACnet binary object to the BACnet properties of one object
 * identifier. Each child node gets a property delegate that names the property and the decoder,
 * and for writable nodes the encoder, that convert between BACnet and OPC UA values. Present value
 * and status flags also get a change-of-value key and listener, so pushed updates replace the node
 * value directly. Optional child groups are configured only when the node has them, through the
 * private helpers below.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.bacnet.BacnetNodeIds
import com.digitalpetri.opcua.bacnet.objects.BACnetBinaryTypeNode
import com.digitalpetri.opcua.bacnet.objects.BACnetChangeOfStateCountTypeNode
import com.digitalpetri.opcua.bacnet.objects.BACnetElapsedActiveTimeTypeNode
import com.garvozo.ignition.drivers.bacnet.BacnetIpAddressSpace
import com.garvozo.ignition.drivers.bacnet.KEY_COV_KEY
import com.garvozo.ignition.drivers.bacnet.KEY_COV_LISTENER
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.propertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadWritePropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.garvozo.ignition.drivers.bacnet.set
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.enumerated.BinaryPV
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

fun configureBinaryProperties(node: BACnetBinaryTypeNode, objectId: ObjectIdentifier) {
    node.presentValueNode.apply {
        // Bad status until a value has been received
        value = DataValue(StatusCode(0x80F00000L))

        val pid = PropertyIdentifier.presentValue

        // Reads map a BinaryPV to true only when its integer value is 1, so inactive reads as
        // false; writes send active for true and inactive for false.
        propertyDelegate = ReadWritePropertyDelegate(
            objectId, pid, { pv: BinaryPV, _: EncodingContext -> pv.intValue() == 1 }, { b: Boolean, _: EncodingContext ->
                if (b) BinaryPV.active else BinaryPV.inactive
            }
        )

        // The key pairs this object with the present-value property and is stored on the node
        // under KEY_COV_KEY, next to the listener stored under KEY_COV_LISTENER.
        this[KEY_COV_KEY] = BacnetIpAddressSpace.CovKey(objectId, pid)
        this[KEY_COV_LISTENER] = object : BacnetIpAddressSpace.CovListener {
            override fun onValuesReceived(values: List<PropertyValue>) {
                // Each received value overwrites the node value in turn, so with several values
                // the last one wins. A value that is not a BinaryPV fails the cast and sets a null
                // value with a bad status, so the exception does not leave the listener.
                values.forEach {
                    try {
                        val binaryPv = it.value as BinaryPV
                        node.presentValueNode.value = DataValue(Variant(binaryPv.intValue() == 1))
                    } catch (t: Throwable) {
                        node.presentValueNode.value = DataValue(
                            Variant.NULL_VALUE, StatusCode(0x80020000L)
                        )
                    }
                }
            }
        }
    }

    // The false and true state labels come from the read-only inactiveText and activeText
    // properties.
    node.presentValueNode.falseStateNode.apply {
        propertyDelegate = ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.inactiveText, ::decode)
    }

    node.presentValueNode.trueStateNode.apply {
        propertyDelegate = ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.activeText, ::decode)
    }

    node.outOfServiceNode.apply {
        propertyDelegate = ReadWritePropertyDelegate(
            objectId, PropertyIdentifier.outOfService,
            BinaryOutOfServiceDecoder, BinaryOutOfServiceEncoder
        )
    }

    node.statusFlagsNode.apply {
        // Bad status until a value has been received
        value = DataValue(StatusCode(0x80F00000L))

        val pid = PropertyIdentifier.statusFlags

        // The listener decodes with the server's static encoding context instead of going through
        // this delegate's decoder.
        propertyDelegate = ReadOnlyPropertyDelegate(objectId, pid, BinaryStatusFlagsDecoder)

        this[KEY_COV_KEY] = BacnetIpAddressSpace.CovKey(objectId, pid)
        this[KEY_COV_LISTENER] = object : BacnetIpAddressSpace.CovListener {
            override fun onValuesReceived(values: List<PropertyValue>) {
                values.forEach {
                    try {
                        // A value that is not StatusFlags, or fails to decode, sets a null value
                        // with a bad status, as in the present-value listener.
                        val binaryPv = it.value as StatusFlags
                        val decoded = decode(binaryPv, node.nodeContext.server.staticEncodingContext)
                        node.statusFlagsNode.value = DataValue(Variant(decoded))
                    } catch (t: Throwable) {
                        node.statusFlagsNode.value = DataValue(
                            Variant.NULL_VALUE, StatusCode(0x80020000L)
                        )
                    }
                }
            }
        }
    }

    // The safe calls skip any of these optional nodes that the binary node does not have.
    node.changeOfStateNode?.apply { configureChangeOfState(this, objectId) }
    node.elapsedActiveTimeNode?.apply { configureElapsedActiveTime(this, objectId) }
    node.eventReportingNode?.apply { configureEventReporting(this, objectId) }
}

private fun configureElapsedActiveTime(node: BACnetElapsedActiveTimeTypeNode, objectId: ObjectIdentifier) {
    node.elapsedActiveTimeNode?.apply {
        propertyDelegate = ReadWritePropertyDelegate(
            objectId, PropertyIdentifier.elapsedActiveTime,
            ElapsedActiveTimeDecoder, ElapsedActiveTimeEncoder
        )
    }
    // The data type is set to BACnetDateTime only if that node id resolves in the server's
    // namespace table; otherwise it stays unchanged.
    BacnetNodeIds.BACnetDateTime.toNodeId(node.nodeContext.server.namespaceTable).ifPresent { nodeId ->
        node.timeOfActiveTimeResetNode?.apply {
            dataType = nodeId
        }
    }
    node.timeOfActiveTimeResetNode?.apply {
        propertyDelegate = ReadOnlyPropertyDelegate(
            objectId, PropertyIdentifier.timeOfActiveTimeReset, TimeOfActiveTimeResetDecoder
        )
    }
    // The reset method node is deleted when present, so clients cannot call it.
    node.resetMethodNode?.apply { delete() }
}

/**
 * All three change-of-state properties are read-only, and unlike the elapsed-active-time children
 * these nodes are used without null checks.
 */
private fun configureChangeOfState(node: BACnetChangeOfStateCountTypeNode, objectId: ObjectIdentifier) {
    node.changeOfStateCountNode.apply {
        propertyDelegate = ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.changeOfStateCount, ChangeOfStateCountDecoder)
    }
    node.changeOfStateTimeNode.apply {
        propertyDelegate = ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.changeOfStateTime, ChangeOfStateTimeDecoder)
    }
    node.timeOfStateCountResetNode.apply {
        propertyDelegate = ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.timeOfStateCountReset, TimeOfStateCountResetDecoder)
    }
}
