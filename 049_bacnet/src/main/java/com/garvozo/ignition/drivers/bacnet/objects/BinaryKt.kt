/*
 * Maps the OPC UA variable nodes of one BACnet binary object onto BACnet properties of the given
 * object identifier. Each node gets a property delegate that pairs a property identifier with a
 * decoder and, for writable nodes, an encoder. The present value and status flags nodes also store
 * a CovKey and a CovListener on the node, so change-of-value notifications can update those values
 * directly. Optional child groups for change of state, elapsed active time and event reporting are
 * configured only when the node has them.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds
import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetChangeOfStateCountTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetElapsedActiveTimeTypeNode
import com.garvozo.ignition.drivers.bacnet.KEY_COV_KEY
import com.garvozo.ignition.drivers.bacnet.KEY_COV_LISTENER
import com.garvozo.ignition.drivers.bacnet.BacnetIpAddressSpace
import com.garvozo.ignition.drivers.bacnet.set
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadWritePropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.enumerated.BinaryPV
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

/**
 * Every delegate and CovKey below uses the same objectId, so all reads, writes and subscriptions
 * on this node tree target one BACnet object.
 */
fun configureBinaryProperties(node: BACnetBinaryTypeNode, objectId: ObjectIdentifier) {
    node.presentValueNode.apply {
        // The decoder turns a BinaryPV into a Boolean, true only when its int value is 1, so any
        // other value reads as false; the encoder writes true as active and false as inactive.
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadWritePropertyDelegate<BinaryPV, Boolean>(
                objectId, PropertyIdentifier.presentValue,
                { bpv, _ -> bpv.intValue() == 1 },
                { value, _ -> if (value) BinaryPV.active else BinaryPV.inactive }
            )
        )

        set(KEY_COV_KEY, BacnetIpAddressSpace.CovKey(objectId, PropertyIdentifier.presentValue))
        set(
            KEY_COV_LISTENER,
            object : BacnetIpAddressSpace.CovListener {
                override fun onValuesReceived(values: List<PropertyValue>) {
                    values.forEach { propertyValue ->
                        try {
                            // Values are applied in list order, so the last one wins. A value that
                            // is not a BinaryPV, or any other throwable, sets a null value with
                            // Bad_UnexpectedError instead of escaping the listener.
                            val value = propertyValue.value as BinaryPV
                            node.presentValueNode.value =
                                DataValue(Variant(value.intValue() == 1))
                        } catch (_: Throwable) {
                            node.presentValueNode.value =
                                DataValue(Variant.NULL_VALUE, StatusCode(StatusCodes.Bad_UnexpectedError))
                        }
                    }
                }
            }
        )
    }

    // The false state text comes from inactiveText and the true state text from activeText,
    // matching the false-to-inactive and true-to-active mapping used for the present value.
    PropertyDelegate.setPropertyDelegate(
        node.presentValueNode.falseStateNode,
        ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.inactiveText, com.serotonin.bacnet4j.type.primitive.CharacterString::decode)
    )

    PropertyDelegate.setPropertyDelegate(
        node.presentValueNode.trueStateNode,
        ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.activeText, com.serotonin.bacnet4j.type.primitive.CharacterString::decode)
    )

    PropertyDelegate.setPropertyDelegate(
        node.outOfServiceNode,
        ReadWritePropertyDelegate(
            objectId,
            PropertyIdentifier.outOfService,
            BinaryOutOfServiceDecoder,
            BinaryOutOfServiceEncoder
        )
    )

    // Status flags can only be read by clients, but they still receive change-of-value updates
    // through the listener below.
    node.statusFlagsNode.apply {
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadOnlyPropertyDelegate(
                objectId,
                PropertyIdentifier.statusFlags,
                BinaryStatusFlagsDecoder
            )
        )

        set(KEY_COV_KEY, BacnetIpAddressSpace.CovKey(objectId, PropertyIdentifier.statusFlags))
        set(
            KEY_COV_LISTENER,
            object : BacnetIpAddressSpace.CovListener {
                override fun onValuesReceived(values: List<PropertyValue>) {
                    values.forEach { propertyValue ->
                        try {
                            val value = propertyValue.value as StatusFlags
                            // The encoding context is looked up from the server on each
                            // notification and is needed to turn BACnet StatusFlags into the
                            // node's value; a failure here also yields Bad_UnexpectedError.
                            val serializationContext =
                                node.nodeContext.server.staticEncodingContext
                            val statusFlags = value.decode(serializationContext)
                            node.statusFlagsNode.value = DataValue(Variant(statusFlags))
                        } catch (_: Throwable) {
                            node.statusFlagsNode.value =
                                DataValue(Variant.NULL_VALUE, StatusCode(StatusCodes.Bad_UnexpectedError))
                        }
                    }
                }
            }
        )
    }

    // These child nodes are nullable; when one is absent, its properties get no delegate at all.
    node.changeOfStateNode?.let { configureChangeOfState(it, objectId) }
    node.elapsedActiveTimeNode?.let { configureElapsedActiveTime(it, objectId) }
    node.eventReportingNode?.let { configureEventReporting(it, objectId) }
}

private fun configureElapsedActiveTime(node: BACnetElapsedActiveTimeTypeNode, objectId: ObjectIdentifier) {
    node.elapsedActiveTimeNode?.apply {
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadWritePropertyDelegate(
                objectId,
                PropertyIdentifier.elapsedActiveTime,
                ElapsedActiveTimeDecoder,
                ElapsedActiveTimeEncoder
            )
        )
    }

    // The timeOfActiveTimeReset node takes the BACnetDateTime data type only if that node id
    // resolves in the server's namespace table; otherwise its data type is left unchanged.
    BacnetNodeIds.BACnetDateTime
        .toNodeId(node.nodeContext.server.namespaceTable)
        .ifPresent { node.timeOfActiveTimeResetNode?.setDataType(it) }

    node.timeOfActiveTimeResetNode?.apply {
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadOnlyPropertyDelegate(
                objectId,
                PropertyIdentifier.timeOfActiveTimeReset,
                TimeOfActiveTimeResetDecoder
            )
        )
    }

    // The reset method node is removed from the address space, so no reset method is exposed,
    // while elapsed active time stays writable through its delegate above.
    node.resetMethodNode?.delete()
}

/**
 * All three change-of-state properties are read-only, and unlike the elapsed active time nodes
 * these child nodes are used without null checks.
 */
private fun configureChangeOfState(node: BACnetChangeOfStateCountTypeNode, objectId: ObjectIdentifier) {
    PropertyDelegate.setPropertyDelegate(
        node.changeOfStateCountNode,
        ReadOnlyPropertyDelegate(
            objectId,
            PropertyIdentifier.changeOfStateCount,
            ChangeOfStateCountDecoder
        )
    )

    PropertyDelegate.setPropertyDelegate(
        node.changeOfStateTimeNode,
        ReadOnlyPropertyDelegate(
            objectId,
            PropertyIdentifier.changeOfStateTime,
            ChangeOfStateTimeDecoder
        )
    )

    PropertyDelegate.setPropertyDelegate(
        node.timeOfStateCountResetNode,
        ReadOnlyPropertyDelegate(
            objectId,
            PropertyIdentifier.timeOfStateCountReset,
            TimeOfStateCountResetDecoder
        )
    )
}
