/*
 * Acts as the node factory's callback when an analog input object node is built. It decides which
 * optional event-related child nodes get created, based on the property list reported for one
 * BACnet object. After the object node is added, it attaches property delegates tied to the
 * captured object identifier. The same objectId and propertyIds feed both steps.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogInputTypeNode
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

/**
 * Instantiation callback for analog input nodes that includes optional
 * components based on the BACnet properties the object reports.
 */
class AnalogInputInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>
) : NodeFactory.InstantiationCallback {

    /**
     * Matches on the browse name text, so renaming a node in the type model silently makes it fall
     * through to exclusion.
     */
    override fun includeOptionalNode(typeDefinitionId: NodeId, browseName: QualifiedName): Boolean {
        val name = browseName.name
        
        // Optional event-related nodes are only included when the object reports the matching property
        return when (name) {
            "Event_Message_Texts_Config" -> propertyIds.contains(PropertyIdentifier.eventMessageTextsConfig)
            "Event_Algorithm_Inhibit_Ref" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibitRef)
            "EventReporting" -> propertyIds.contains(PropertyIdentifier.eventState)
            "Event_Algorithm_Inhibit" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibit)
            "EventAlgorithm" -> false
            "Event_Message_Texts" -> propertyIds.contains(PropertyIdentifier.eventMessageTexts)
            "Event_Detection_Enable" -> propertyIds.contains(PropertyIdentifier.eventDetectionEnable)
            else -> false
        }
    }

    /**
     * The factory may pass null or another node type; only analog input nodes are configured, and
     * all others are ignored.
     */
    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode?, typeDefinitionId: NodeId?) {
        if (instance is BACnetAnalogInputTypeNode) {
            configureAnalogInputNode(instance)
        }
    }

    private fun configureAnalogInputNode(node: BACnetAnalogInputTypeNode) {
        // Configure common BACnet properties with appropriate delegates
        configureCommonProperties(node, objectId)
        // Both shared setup steps use the same objectId, so every delegate targets the same BACnet
        // object.
        configureAnalogProperties(node, objectId)
        
        // Set up additional analog input specific properties
        node.deviceTypeNode?.let { deviceTypeNode ->
            PropertyDelegate.setPropertyDelegate(
                deviceTypeNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.deviceType, com.serotonin.bacnet4j.type.primitive.CharacterString::decode)
            )
        }
    }
}
