/*
 * Chooses which optional child nodes an OPC UA BACnet Analog Output object node gets, then binds
 * its property nodes to one BACnet object. During instantiation the node factory asks
 * includeOptionalNode about each optional child, and a child is kept only when propertyIds holds
 * the matching BACnet property. Once the typed object node is added, onObjectAdded binds its
 * property nodes to read-only delegates keyed by objectId.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogOutputTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.PriorityArray
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.Real
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName

class AnalogOutputInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>
) : NodeFactory.InstantiationCallback {

    /**
     * Example: with propertyIds holding eventState but not eventMessageTexts, EventReporting is
     * created and Event_Message_Texts is left out. An empty list excludes every optional node.
     */
    override fun includeOptionalNode(typeDefinitionId: NodeId, browseName: QualifiedName): Boolean {
        // Only the name part of the browse name is matched, so typeDefinitionId and the namespace
        // index play no part.
        return when (browseName.name) {
            // Features existence of which corresponds to presence of a BACnet property
            "Event_Message_Texts_Config" -> propertyIds.contains(PropertyIdentifier.eventMessageTextsConfig)
            "Event_Algorithm_Inhibit_Ref" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibitRef)
            "EventReporting" -> propertyIds.contains(PropertyIdentifier.eventState)
            "Event_Algorithm_Inhibit" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibit)
            "Event_Message_Texts" -> propertyIds.contains(PropertyIdentifier.eventMessageTexts)
            "Event_Detection_Enable" -> propertyIds.contains(PropertyIdentifier.eventDetectionEnable)
            // Features we don't support
            "EventAlgorithm" -> false
            else -> false
        }
    }

    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode?, typeDefinitionId: NodeId?) {
        // The is-check also drops a null instance and any object of another type, so only an
        // Analog Output node is configured.
        if (instance is BACnetAnalogOutputTypeNode) {
            configureAnalogOutputNode(instance)
        }
    }

    private fun configureAnalogOutputNode(node: BACnetAnalogOutputTypeNode) {
        // Both helpers get the same objectId as the delegates below, so every binding on this node
        // addresses one BACnet object.
        configureCommonProperties(node, objectId)
        configureAnalogProperties(node, objectId)
        // The safe call skips the binding when there is no Device_Type node. Each delegate pairs
        // objectId and one property identifier with the decoder for that property's BACnet type.
        node.deviceTypeNode?.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.deviceType, CharacterString::decode)
        )
        node.priorityArrayNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.priorityArray, PriorityArray::decode)
        )
        // Relinquish_Default is decoded as a BACnet Real.
        node.relinquishDefaultNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.relinquishDefault, Real::decode)
        )
    }
}
