/*
 * Exposes a BACnet device's properties as OPC UA nodes while the node factory instantiates a
 * device type. The factory asks includeOptionalNode about each optional child and keeps only
 * Property_List. It then calls onObjectAdded for each object it creates, and only a
 * BACnetDeviceTypeNode is configured: common properties first, then one read-only delegate per
 * device property. Every delegate shares the constructor's objectId, so all nodes of one instance
 * read from the same BACnet object.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetDeviceTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported
import com.serotonin.bacnet4j.type.constructed.ServicesSupported
import com.serotonin.bacnet4j.type.enumerated.DeviceStatus
import com.serotonin.bacnet4j.type.enumerated.Segmentation
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.Unsigned16
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory.InstantiationCallback
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName

/**
 * objectId is fixed for the callback's lifetime, so one callback serves one BACnet object; reusing
 * it for another device would point that device's nodes at this object.
 */
class DeviceInstantiationCallback(private val objectId: ObjectIdentifier) : InstantiationCallback {
    /**
     * The decision uses only the browse name's name string, not its namespace or typeDefinitionId,
     * so any optional child named Property_List is included.
     */
    override fun includeOptionalNode(typeDefinitionId: NodeId, browseName: QualifiedName): Boolean {
        // Only the optional Property_List node is instantiated.
        return when (browseName.name) {
            "Property_List" -> true
            else -> false
        }
    }

    /**
     * The decision ignores parent and typeDefinitionId and depends only on the runtime type of
     * instance.
     */
    override fun onObjectAdded(parent: UaNode?, instance: UaObjectNode, typeDefinitionId: NodeId) {
        // There is no else branch, so any object node that is not a BACnetDeviceTypeNode is added
        // with no delegates bound.
        when (instance) {
            is BACnetDeviceTypeNode -> configureDeviceNode(instance)
        }
    }

    private fun configureDeviceNode(node: BACnetDeviceTypeNode) {
        // configureCommonProperties gets the same objectId, so the shared nodes and the
        // device-specific nodes below refer to one BACnet object.
        configureCommonProperties(node, objectId)

        // Each device property gets a read-only delegate, so none of these nodes accept writes
        // through the delegate. The PropertyIdentifier paired with each node decides which BACnet
        // property is fetched, so a mismatched pair shows another property's value under that
        // node. Each decodes through the decode overload for its BACnet type.
        node.systemStatusNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.systemStatus, DeviceStatus::decode)
        )
        node.vendorNameNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.vendorName, CharacterString::decode)
        )
        // vendorIdentifier decodes as Unsigned16 rather than UnsignedInteger, so its decoded value
        // uses that narrower bacnet4j type.
        node.vendorIdentifierNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.vendorIdentifier, Unsigned16::decode)
        )
        node.modelNameNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.modelName, CharacterString::decode)
        )
        node.firmwareRevisionNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.firmwareRevision, CharacterString::decode)
        )
        node.applicationSoftwareVersionNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.applicationSoftwareVersion, CharacterString::decode)
        )
        // protocolVersion and protocolRevision share the UnsignedInteger decoder but are fetched
        // by separate identifiers.
        node.protocolVersionNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.protocolVersion, UnsignedInteger::decode)
        )
        node.protocolRevisionNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.protocolRevision, UnsignedInteger::decode)
        )
        // The two supported-lists decode into bacnet4j constructed types rather than a primitive,
        // each through its own decode overload.
        node.protocolServicesSupportedNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.protocolServicesSupported, ServicesSupported::decode)
        )
        node.protocolObjectTypesSupportedNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.protocolObjectTypesSupported, ObjectTypesSupported::decode)
        )
        // maxApduLengthAccepted, apduTimeout and numberOfApduRetries all decode as
        // UnsignedInteger.
        node.maxApduLengthAcceptedNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.maxApduLengthAccepted, UnsignedInteger::decode)
        )
        // segmentationSupported decodes into the Segmentation enumeration, like systemStatus into
        // DeviceStatus.
        node.segmentationSupportedNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.segmentationSupported, Segmentation::decode)
        )
        node.apduTimeoutNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.apduTimeout, UnsignedInteger::decode)
        )
        node.numberOfApduRetriesNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.numberOfApduRetries, UnsignedInteger::decode)
        )
        // deviceAddressBinding is bound the same read-only way as the scalar properties, decoding
        // each binding of the sequence.
        node.deviceAddressBindingNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.deviceAddressBinding, DeviceAddressBindingDecoder)
        )
        // databaseRevision decodes as UnsignedInteger.
        node.databaseRevisionNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.databaseRevision, UnsignedInteger::decode)
        )
        // serialNumber is bound last and decodes as a CharacterString, like the vendor and model
        // names.
        node.serialNumberNode.setPropertyDelegate(
            ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.serialNumber, CharacterString::decode)
        )
    }
}
