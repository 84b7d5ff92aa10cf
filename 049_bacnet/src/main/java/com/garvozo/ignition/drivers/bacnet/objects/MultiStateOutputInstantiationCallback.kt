/*
 * Acts as the node-factory callback for a BACnet multi-state output object, with two jobs. While
 * the node tree is built, includeOptionalNode decides which optional child nodes exist, using the
 * property identifiers discovered on the device. After the object node is added, onObjectAdded
 * binds its property nodes to delegates that read properties of the single BACnet object named by
 * objectId. Each delegate created here shares that objectId.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateOutputTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.PriorityArray
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName

/**
 * Dynamic instantiation callback for MultiStateOutput objects
 */
class MultiStateOutputInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>
) : NodeFactory.InstantiationCallback {

    /**
     * Matching uses only the exact browse-name string. Any optional node not named below is
     * excluded by the else branch. An empty propertyIds list therefore excludes every optional
     * node. For example, a list holding eventState but not eventMessageTexts builds EventReporting
     * and skips Event_Message_Texts.
     */
    override fun includeOptionalNode(typeDefinitionId: NodeId, browseName: QualifiedName): Boolean {
        // Event_Algorithm_Inhibit_Ref is keyed on eventAlgorithmInhibitRef, so it appears only when
        // the object reports that property. EventAlgorithm is never built, and EventReporting
        // appears only when the object reports eventState.
        return when (browseName.name) {
            // Include optional properties based on discovered capabilities
            "Event_Message_Texts" -> propertyIds.contains(PropertyIdentifier.eventMessageTexts)
            "Event_Message_Texts_Config" -> propertyIds.contains(PropertyIdentifier.eventMessageTextsConfig)
            "Event_Detection_Enable" -> propertyIds.contains(PropertyIdentifier.eventDetectionEnable)
            "Event_Algorithm_Inhibit" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibit)
            "Event_Algorithm_Inhibit_Ref" -> propertyIds.contains(PropertyIdentifier.eventAlgorithmInhibitRef)

            "EventAlgorithm" -> false
            "EventReporting" -> propertyIds.contains(PropertyIdentifier.eventState)

            else -> false
        }
    }

    /**
     * Null instances, and nodes of any other type, fall through the when and are left
     * unconfigured. The parent and typeDefinitionId arguments are not used.
     */
    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode?, typeDefinitionId: NodeId?) {
        // Cast to the specific type to get strongly-typed fields
        when (instance) {
            is BACnetMultiStateOutputTypeNode -> configureMultiStateOutputNode(instance)
        }
    }

    /**
     * Configure MultiStateOutput-specific nodes using strongly-typed generated fields
     */
    private fun configureMultiStateOutputNode(node: BACnetMultiStateOutputTypeNode) {
        // Configure common triple properties first
        configureCommonProperties(node, objectId)

        // Configure MultiState-specific triple properties
        configureMultiStateProperties(node, objectId)

        // Configure optional standard properties if present, each as a read-only delegate
        node.deviceTypeNode?.let { deviceType ->
            val delegate = ReadOnlyPropertyDelegate(
                objectId = objectId,
                propertyId = PropertyIdentifier.deviceType,
                decoder = CharacterString::decode
            )
            // The let block runs only when the node exists on this instance. An absent node, for
            // example one excluded as optional, gets no delegate and is skipped silently.
            PropertyDelegate.setPropertyDelegate(deviceType, delegate)
        }

        // The whole priority array is decoded as one PriorityArray value, not as separate slots.
        node.priorityArrayNode?.let { priorityArray ->
            val delegate = ReadOnlyPropertyDelegate(
                objectId = objectId,
                propertyId = PropertyIdentifier.priorityArray,
                decoder = PriorityArray::decode
            )
            // This binds the delegate to this node alone. The other property nodes each get their
            // own delegate for a different property of the same object.
            PropertyDelegate.setPropertyDelegate(priorityArray, delegate)
        }

        // Multi-state values are unsigned state numbers in BACnet, so the relinquish default is
        // decoded as an UnsignedInteger.
        node.relinquishDefaultNode?.let { relinquishDefault ->
            val delegate = ReadOnlyPropertyDelegate(
                objectId = objectId,
                propertyId = PropertyIdentifier.relinquishDefault,
                decoder = UnsignedInteger::decode
            )
            PropertyDelegate.setPropertyDelegate(relinquishDefault, delegate)
        }

        // The feedback value is another state number, so it uses the same UnsignedInteger decoder
        // as the relinquish default.
        node.feedbackValueNode?.let { feedbackValue ->
            val delegate = ReadOnlyPropertyDelegate(
                objectId = objectId,
                propertyId = PropertyIdentifier.feedbackValue,
                decoder = UnsignedInteger::decode
            )
            PropertyDelegate.setPropertyDelegate(feedbackValue, delegate)
        }
    }
}
