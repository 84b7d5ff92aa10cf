/*
 * Builds the OPC UA view of one BACnet large-analog-value object on top of the analog-value node
 * type. While the node is being instantiated, includeOptionalNode decides which optional children
 * exist. onObjectAdded then tags the node with the object id and type. It also attaches property
 * delegates that decode values from the named BACnet property and, for present-value, encode
 * values back to it.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogValueTypeNode
import com.garvozo.ignition.drivers.bacnet.KEY_OBJECT_ID
import com.garvozo.ignition.drivers.bacnet.KEY_OBJECT_TYPE
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadWritePropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.garvozo.ignition.drivers.bacnet.objects.serialization.encode
import com.garvozo.ignition.drivers.bacnet.set
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory.InstantiationCallback
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName

/**
 * InstantiationCallback for large-analog-value objects.
 *
 * Configured like an analog-value, but the present value is exposed
 * with the Double data type.
 */
class LargeAnalogValueInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>
) : InstantiationCallback {

    /**
     * The answer depends only on the browse name, so the two event nodes below are created for
     * every large-analog-value object and every other optional child is left out.
     */
    override fun includeOptionalNode(
        typeDefinitionId: NodeId,
        browseName: QualifiedName
    ): Boolean {
        return when (browseName.name) {
            "EventReporting" -> true
            "Event_Message_Texts" -> true
            else -> false
        }
    }

    /**
     * Only analog-value type nodes are configured; any other instance is left as the factory built
     * it.
     */
    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode, typeDefinitionId: NodeId) {
        if (instance is BACnetAnalogValueTypeNode) {
            configureLargeAnalogValueNode(instance)
        }
    }

    /**
     * Runs the shared common and analog setup first. It then makes present-value read-write, using
     * Double in both directions, and sets that node's data type to Double. Priority-array and
     * relinquish-default are optional children, so each gets a read-only delegate only when its
     * node exists; a missing node is skipped without error.
     */
    private fun configureLargeAnalogValueNode(node: BACnetAnalogValueTypeNode) {
        // Stores the BACnet identity on the node. The type is recorded as large-analog-value even
        // though the node is of the analog-value type, so readers of KEY_OBJECT_TYPE see the
        // object's actual BACnet type.
        node[KEY_OBJECT_ID] = objectId
        node[KEY_OBJECT_TYPE] = ObjectType.largeAnalogValue

        // Configure base object properties
        configureCommonProperties(node, objectId)

        // Configure analog type properties
        configureAnalogProperties(node, objectId)

        // Configure present-value (writable)
        node.presentValueNode.setPropertyDelegate(
            ReadWritePropertyDelegate(
                objectId,
                PropertyIdentifier.presentValue,
                com.serotonin.bacnet4j.type.primitive.Double::decode,
                kotlin.Double::encode
            )
        )

        // Set appropriate data type for large analog value
        node.presentValueNode.dataType = Identifiers.Double

        // Configure priority-array if supported
        node.priorityArrayNode?.let { pvNode ->
            pvNode.setPropertyDelegate(
                ReadOnlyPropertyDelegate(
                    objectId,
                    PropertyIdentifier.priorityArray,
                    com.serotonin.bacnet4j.type.constructed.PriorityArray::decode
                )
            )
        }

        // Configure relinquish-default if supported
        node.relinquishDefaultNode?.let { rdNode ->
            rdNode.setPropertyDelegate(
                ReadOnlyPropertyDelegate(
                    objectId,
                    PropertyIdentifier.relinquishDefault,
                    com.serotonin.bacnet4j.type.primitive.Double::decode
                )
            )
        }
    }
}
