/*
 * Builds the OPC UA view of one BACnet Multi-State Value object while a node factory instantiates
 * its type. The factory first asks includeOptionalNode about each optional member, and only
 * members whose BACnet property the device listed are created. onObjectAdded then wires the new
 * node to the device object named by objectId through property delegates. Because the optional
 * nodes exist only when they were included, the later configuration checks each one for null
 * before attaching a delegate.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateValueTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName

class MultiStateValueInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>,
) : NodeFactory.InstantiationCallback {

    /**
     * Only the plain name of the browse name is compared, so its namespace index plays no part.
     * For example, Priority_Array is created only when propertyIds holds priorityArray.
     */
    override fun includeOptionalNode(typeDefinitionId: NodeId, browseName: QualifiedName): Boolean {
        // Optional type members are kept only when the device listed the matching BACnet property.
        // Unknown names and EventAlgorithm are always dropped. EventReporting follows eventState,
        // so it depends on another property's presence.
        return when (browseName.name) {
            "Priority_Array" -> propertyIds.contains(PropertyIdentifier.priorityArray)
            "Relinquish_Default" -> propertyIds.contains(PropertyIdentifier.relinquishDefault)
            "EventAlgorithm" -> false
            "EventReporting" -> propertyIds.contains(PropertyIdentifier.eventState)
            "Event_Algorithm_Inhibit" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibit)
            "Event_Detection_Enable" -> propertyIds.contains(PropertyIdentifier.eventDetectionEnable)
            "Event_Algorithm_Inhibit_Ref" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibitRef)
            "Event_Message_Texts" -> propertyIds.contains(PropertyIdentifier.eventMessageTexts)
            "Event_Message_Texts_Config" -> propertyIds.contains(PropertyIdentifier.eventMessageTextsConfig)
            else -> false
        }
    }

    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode?, typeDefinitionId: NodeId?) {
        // Instances of any other type, and null, are left unconfigured.
        if (instance is BACnetMultiStateValueTypeNode) {
            configureMultiStateValueNode(instance)
        }
    }

    /**
     * Priority_Array and Relinquish_Default are null here when includeOptionalNode excluded them,
     * so the let blocks skip them. Both get read-only delegates, decoded as PriorityArray and
     * UnsignedInteger.
     */
    private fun configureMultiStateValueNode(node: BACnetMultiStateValueTypeNode) {
        // Both helpers get the same objectId, so every delegate on this node reads from one BACnet
        // object.
        configureCommonProperties(node, objectId)
        configureMultiStateProperties(node, objectId)

        // Configure Priority Array property if present
        node.priorityArrayNode?.let { priorityArrayNode ->
            PropertyDelegate.setPropertyDelegate(
                priorityArrayNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.priorityArray, com.serotonin.bacnet4j.type.constructed.PriorityArray::decode),
            )
        }

        // Configure Relinquish Default property if present
        node.relinquishDefaultNode?.let { relinquishDefaultNode ->
            PropertyDelegate.setPropertyDelegate(
                relinquishDefaultNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.relinquishDefault, com.serotonin.bacnet4j.type.primitive.UnsignedInteger::decode),
            )
        }
    }
}
