/*
 * Configures the OPC UA node for one BACnet multi-state-input object while it is instantiated.
 * includeOptionalNode uses the object's reported property ids to choose which optional event
 * children to create. onObjectAdded then runs the shared common and multi-state setup and adds a
 * read-only device-type delegate. The object id and property id list are fixed at construction, so
 * each object needs its own callback instance.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateInputTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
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
 * InstantiationCallback for multi-state-input objects.
 *
 * Configures the common and multi-state properties, plus a read-only
 * device-type property when present.
 */
class MultiStateInputInstantiationCallback(
    private val objectId: ObjectIdentifier,
    private val propertyIds: List<PropertyIdentifier>
) : InstantiationCallback {

    /**
     * A browse name outside the table, or an empty property id list, yields false. For example,
     * with ids [presentValue, eventState], only EventReporting is created; Event_Message_Texts
     * stays out because eventMessageTexts is absent.
     */
    override fun includeOptionalNode(
        typeDefinitionId: NodeId,
        browseName: QualifiedName
    ): Boolean {
        // The reference node keys off eventAlgorithmInhibitRef, the inhibit node off
        // eventAlgorithmInhibit;
        // EventReporting is driven by eventState; EventAlgorithm is never created, even when
        // listed.
        return when (browseName.name) {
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
     * All parameters are nullable here; a null instance fails the type check, so nothing is
     * configured.
     */
    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode?, typeDefinitionId: NodeId?) {
        if (instance is BACnetMultiStateInputTypeNode) {
            configureMultiStateInputNode(instance)
        }
    }

    /**
     * Device-type is decoded as a CharacterString and given no encoder, so it can be read but not
     * written; when the node has no device-type child, nothing is added.
     */
    private fun configureMultiStateInputNode(node: BACnetMultiStateInputTypeNode) {
        // Configure base object properties
        configureCommonProperties(node, objectId)

        // Configure multi-state type properties
        configureMultiStateProperties(node, objectId)

        // Configure device-type if supported
        node.deviceTypeNode?.let { dtNode ->
            dtNode.setPropertyDelegate(
                ReadOnlyPropertyDelegate(
                    objectId,
                    PropertyIdentifier.deviceType,
                    com.serotonin.bacnet4j.type.primitive.CharacterString::decode
                )
            )
        }
    }
}
