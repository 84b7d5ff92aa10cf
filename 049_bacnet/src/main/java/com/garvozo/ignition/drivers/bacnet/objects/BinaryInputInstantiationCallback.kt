/*
 * Builds the OPC UA node for a BACnet Binary Input object. While the node is created, it decides
 * which optional child nodes to include from the property identifiers the BACnet object lists.
 * Once the object node is added, it binds the node's properties to that BACnet object. The device
 * type and polarity nodes get read-only delegates that decode a character string and a polarity.
 * Every callback reuses the object identifier and property list fixed at construction.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryInputTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory.InstantiationCallback
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName

/**
 * propertyIds only gates optional nodes, while objectId is handed to every delegate so reads
 * target this one BACnet object.
 */
class BinaryInputInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>
) : InstantiationCallback {
    
    /**
     * Any other browse name, including EventAlgorithm, returns false, so at most seven optional
     * nodes can be kept. An empty propertyIds list drops all of them.
     */
    override fun includeOptionalNode(typeDefinitionId: NodeId, browseName: QualifiedName): Boolean {
        // An optional node is kept only when the BACnet object lists the backing property.
        // Event_Algorithm_Inhibit hinges on eventAlgorithmInhibit, its _Ref node on
        // eventAlgorithmInhibitRef, and EventReporting on eventState.
        when (browseName.name) {
            "Event_Detection_Enable" -> return propertyIds.contains(PropertyIdentifier.eventDetectionEnable)
            "Event_Algorithm_Inhibit" -> return propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibit)
            "Event_Algorithm_Inhibit_Ref" -> return propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibitRef)
            "Event_Message_Texts" -> return propertyIds.contains(PropertyIdentifier.eventMessageTexts)
            "Event_Message_Texts_Config" -> return propertyIds.contains(PropertyIdentifier.eventMessageTextsConfig)
            "ElapsedActiveTime" -> return propertyIds.contains(PropertyIdentifier.elapsedActiveTime)
            "EventReporting" -> return propertyIds.contains(PropertyIdentifier.eventState)
            "EventAlgorithm" -> return false
        }
        return false
    }
    
    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode?, typeDefinitionId: NodeId?) {
        // Null instances or nodes of other types are ignored, so this callback configures nothing
        // for them.
        if (instance is BACnetBinaryInputTypeNode) {
            configureBinaryInputNode(instance)
        }
    }
    
    private fun configureBinaryInputNode(node: BACnetBinaryInputTypeNode) {
        // Common and binary settings run before the two Binary Input nodes below are bound.
        configureCommonProperties(node, objectId)
        configureBinaryProperties(node, objectId)
        
        // Binary-Input specific properties are read-only on the OPC UA side
        node.deviceTypeNode?.let {
            // The safe call skips binding when the optional device type node is absent.
            PropertyDelegate.setPropertyDelegate(
                it,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.deviceType, com.serotonin.bacnet4j.type.primitive.CharacterString::decode)
            )
        }
        
        // Likewise skipped when no polarity node exists.
        node.polarityNode?.let {
            PropertyDelegate.setPropertyDelegate(
                it,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.polarity, com.serotonin.bacnet4j.type.enumerated.Polarity::decode)
            )
        }
    }
}
