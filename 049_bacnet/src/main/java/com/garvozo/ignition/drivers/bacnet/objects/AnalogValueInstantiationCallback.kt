/*
 * Shapes and wires the OPC UA node for a BACnet Analog Value object. During instantiation
 * includeOptionalNode is asked about each optional child and keeps it only when the matching
 * BACnet property is in propertyIds, here also covering Priority_Array and Relinquish_Default.
 * onObjectAdded then tags the typed node with its object identifier and type, and binds its
 * property nodes to read-only delegates for objectId.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogValueTypeNode
import com.garvozo.ignition.drivers.bacnet.KEY_OBJECT_ID
import com.garvozo.ignition.drivers.bacnet.KEY_OBJECT_TYPE
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.garvozo.ignition.drivers.bacnet.set
import com.serotonin.bacnet4j.type.constructed.PriorityArray
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.Real
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName

class AnalogValueInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>
) : NodeFactory.InstantiationCallback {

    /**
     * Example: a list with priorityArray but no relinquishDefault yields a Priority_Array node and
     * no Relinquish_Default node. EventAlgorithm and every name not listed return false.
     */
    override fun includeOptionalNode(typeDefinitionId: NodeId, browseName: QualifiedName): Boolean {
        return when (browseName.name) {
            // Features existence of which corresponds to presence of a BACnet property
            "Priority_Array" -> propertyIds.contains(PropertyIdentifier.priorityArray)
            "Relinquish_Default" -> propertyIds.contains(PropertyIdentifier.relinquishDefault)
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

    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode, typeDefinitionId: NodeId) {
        // Object nodes of any other type passed to this callback are ignored.
        if (instance is BACnetAnalogValueTypeNode) {
            configureAnalogValueNode(instance)
        }
    }

    private fun configureAnalogValueNode(node: BACnetAnalogValueTypeNode) {
        // Stores the identifier and the analogValue type on the node under the driver's keys
        // before any delegates are bound.
        node.set(KEY_OBJECT_ID, objectId)
        node.set(KEY_OBJECT_TYPE, ObjectType.analogValue)

        // The shared helpers get the same objectId as the delegates bound below.
        configureCommonProperties(node, objectId)
        configureAnalogProperties(node, objectId)
        // The safe calls are needed because these nodes are optional. When includeOptionalNode
        // excluded them, the accessors yield null and no delegate is bound.
        node.priorityArrayNode?.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.priorityArray, PriorityArray::decode)
        )
        // Relinquish_Default decodes as a BACnet Real.
        node.relinquishDefaultNode?.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.relinquishDefault, Real::decode)
        )
    }
}
