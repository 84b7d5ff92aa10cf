/*
 * Attaches read-only BACnet property delegates to Binary Output object nodes as the OPC UA node
 * factory builds them. The factory first asks includeOptionalNode which optional children to
 * create, checking each browse name against the property list given at construction. It then calls
 * onObjectAdded for each object it instantiates. For a Binary Output node, that call binds the
 * common, binary and output-specific properties to delegates keyed by the same objectId.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryOutputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetObjectTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.PriorityArray
import com.serotonin.bacnet4j.type.enumerated.BinaryPV
import com.serotonin.bacnet4j.type.enumerated.Polarity
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import org.eclipse.milo.opcua.sdk.server.model.variables.PropertyTypeNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName

/**
 * Holds one BACnet object identifier, which is passed to every delegate it creates. The
 * propertyIds list is used only in membership checks that decide which optional nodes are built.
 * An empty list drops every optional node, and duplicate entries change nothing.
 */
class BinaryOutputInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>
) : NodeFactory.InstantiationCallback {

    /**
     * Matches on the browse name alone and ignores typeDefinitionId. Any name not listed here,
     * including unknown ones, is excluded. For example, if propertyIds lacks eventState, the
     * EventReporting subtree is never created, so its accessor on the node is expected to stay
     * empty later.
     */
    override fun includeOptionalNode(typeDefinitionId: NodeId, browseName: QualifiedName): Boolean {
        // Event_Algorithm_Inhibit_Ref depends on eventAlgorithmInhibitRef, Event_Algorithm_Inhibit on
        // eventAlgorithmInhibit, EventReporting depends on eventState, and EventAlgorithm is never
        // included.
        return when (browseName.name) {
            "Event_Message_Texts_Config" -> propertyIds.contains(PropertyIdentifier.eventMessageTextsConfig)
            "Event_Algorithm_Inhibit_Ref" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibitRef)
            "EventReporting" -> propertyIds.contains(PropertyIdentifier.eventState)
            "Event_Algorithm_Inhibit" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibit)
            "EventAlgorithm" -> false
            "ElapsedActiveTime" -> propertyIds.contains(PropertyIdentifier.elapsedActiveTime)
            "Event_Message_Texts" -> propertyIds.contains(PropertyIdentifier.eventMessageTexts)
            "Event_Detection_Enable" -> propertyIds.contains(PropertyIdentifier.eventDetectionEnable)
            else -> false
        }
    }

    /**
     * The factory invokes this once per object node it adds, so a single callback can see several
     * object types during one instantiation.
     */
    override fun onObjectAdded(
        parent: UaNode?,
        instance: UaObjectNode?,
        typeDefinitionId: NodeId?
    ) {
        // The type check treats a null instance or any other object type as a no-op, and it
        // smart-casts the instance so the Binary Output accessors are reachable.
        if (instance is BACnetBinaryOutputTypeNode) {
            // Each optional child accessor is read with a safe call, so nodes skipped by
            // includeOptionalNode get no delegate and raise no error. Most values go through
            // decode with the encoding context. Relinquish Default and Feedback Value are instead
            // mapped to a Boolean: a BinaryPV whose intValue is 1 (active) yields true, and 0
            // (inactive) yields false.
            configureBinaryOutputNode(instance)
        }
    }

    /**
     * Sets up the native property delegates for BACnetBinaryOutput object
     * @param node - The Binary Output node instantiation
     */
    private fun configureBinaryOutputNode(node: BACnetBinaryOutputTypeNode) {
        // Configure base BACnet object properties
        configureCommonProperties(node, objectId)

        // Configure binary-specific properties
        configureBinaryProperties(node, objectId)

        // Configure binary output-specific properties
        // Device Type
        node.deviceTypeNode?.also { deviceTypeNode ->
            PropertyDelegate.setPropertyDelegate(
                deviceTypeNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.deviceType) { value: CharacterString, context: SerializationContext -> value.decode(context) }
            )
        }

        // Polarity
        node.polarityNode?.also { polarityNode ->
            PropertyDelegate.setPropertyDelegate(
                polarityNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.polarity) { value: Polarity, context: SerializationContext -> value.decode(context) }
            )
        }

        // Priority Array
        node.priorityArrayNode?.also { priorityArrayNode ->
            PropertyDelegate.setPropertyDelegate(
                priorityArrayNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.priorityArray) { value: PriorityArray, context: SerializationContext -> value.decode(context) }
            )
        }

        // Relinquish Default
        node.relinquishDefaultNode?.also { relinquishDefaultNode ->
            PropertyDelegate.setPropertyDelegate(
                relinquishDefaultNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.relinquishDefault) { bpv: BinaryPV, _: SerializationContext -> bpv.intValue() == 1 }
            )
        }

        // Minimum Off Time
        node.minimumOffTimeNode?.also { minOffTimeNode ->
            PropertyDelegate.setPropertyDelegate(
                minOffTimeNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.minimumOffTime) { value: UnsignedInteger, context: SerializationContext -> value.decode(context) }
            )
        }

        // Minimum On Time
        node.minimumOnTimeNode?.also { minOnTimeNode ->
            PropertyDelegate.setPropertyDelegate(
                minOnTimeNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.minimumOnTime) { value: UnsignedInteger, context: SerializationContext -> value.decode(context) }
            )
        }

        // Feedback Value
        node.feedbackValueNode?.also { feedbackValueNode ->
            PropertyDelegate.setPropertyDelegate(
                feedbackValueNode,
                ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.feedbackValue) { bpv: BinaryPV, _: SerializationContext -> bpv.intValue() == 1 }
            )
        }
    }

}
