/*
 * Builds the OPC UA node for a BACnet Binary Value object and binds its property nodes to read
 * from that object. While instantiating, the node factory calls includeOptionalNode for each
 * optional child, so only children whose BACnet property appears in propertyIds are created. After
 * that, onObjectAdded configures the created node with common, binary and remaining standard
 * property delegates. Both phases share the objectId and propertyIds given at construction.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryValueTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.enumerated.BinaryPV
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName

class BinaryValueInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>
) : NodeFactory.InstantiationCallback {

    /**
     * Browse names must match exactly, and any unlisted name is excluded. EventReporting is kept
     * when eventState is present, while EventAlgorithm is excluded for every property list.
     */
    override fun includeOptionalNode(typeDefinitionId: NodeId, browseName: QualifiedName): Boolean {
        return when (browseName.name) {

            "Priority_Array" -> propertyIds.contains(PropertyIdentifier.priorityArray)
            "Relinquish_Default" -> propertyIds.contains(PropertyIdentifier.relinquishDefault)
            "EventReporting" -> propertyIds.contains(PropertyIdentifier.eventState)
            "EventAlgorithm" -> false
            "Event_Algorithm_Inhibit_Ref" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibitRef)
            "Event_Algorithm_Inhibit" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibit)
            "Event_Message_Texts" -> propertyIds.contains(PropertyIdentifier.eventMessageTexts)
            "Event_Message_Texts_Config" -> propertyIds.contains(PropertyIdentifier.eventMessageTextsConfig)
            "Event_Detection_Enable" -> propertyIds.contains(PropertyIdentifier.eventDetectionEnable)
            "ElapsedActiveTime" -> propertyIds.contains(PropertyIdentifier.elapsedActiveTime)
            else -> false
        }
    }

    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode?, typeDefinitionId: NodeId?) {
        // Instances of any other node type pass through unconfigured.
        if (instance is BACnetBinaryValueTypeNode) {
            configureBinaryValueNode(instance)
        }
    }

    /**
     * Each ?.let skips a child that was not instantiated, because includeOptionalNode excluded it,
     * so no delegate is set on a missing node.
     */
    private fun configureBinaryValueNode(node: BACnetBinaryValueTypeNode) {
        configureCommonProperties(node, objectId)
        configureBinaryProperties(node, objectId)

        // Standard properties not covered by configureCommonProperties() or configureBinaryProperties()
        node.priorityArrayNode?.let {
            // The priority array is passed through the serialization decode extension before it is
            // exposed.
            PropertyDelegate.setPropertyDelegate(it, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.priorityArray, com.serotonin.bacnet4j.type.constructed.PriorityArray::decode))
        }
        node.relinquishDefaultNode?.let {
            // The BinaryPV is turned into a Boolean: an intValue of 1 gives true, and 0 or any
            // other value gives false.
            PropertyDelegate.setPropertyDelegate(it, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.relinquishDefault) { bpv: BinaryPV, _ -> bpv.intValue() == 1})
        }
        node.minimumOffTimeNode?.let {
            // The minimum off time is read as an UnsignedInteger and decoded the same way as the
            // minimum on time below.
            PropertyDelegate.setPropertyDelegate(it, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.minimumOffTime, com.serotonin.bacnet4j.type.primitive.UnsignedInteger::decode))
        }
        // This block binds the minimum on time node so that it reads minimumOnTime.
        node.minimumOnTimeNode?.let {
            PropertyDelegate.setPropertyDelegate(it, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.minimumOnTime, com.serotonin.bacnet4j.type.primitive.UnsignedInteger::decode))
        }
    }
}
