package com.garvozo.ignition.drivers.bacnet

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds
import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogInputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogOutputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogValueTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.AnalogInputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.AnalogOutputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.AnalogValueInstantiationCallback
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText

/**
 * Address space fragment for one BACnet/IP device; node ids and browse names come from the device
 * context, so they are scoped to that device.
 */
class BacnetIpAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    @JvmField internal val context: DeviceContext
) : ManagedAddressSpaceFragmentWithLifecycle(server, composite) {

    /**
     * Builds one BACnetAnalogInputType node per manifest under the object list node, with all
     * names and descriptions fetched in a single client call up front.
     */
    private suspend fun configureAnalogInputs(
        client: BacnetIpClient,
        objectListNode: UaNode,
        manifests: List<ObjectManifest>
    ) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(
            manifests.map { it.objectId }
        )

        // The name/description list is read by index, so it must come back in the same order and
        // length as manifests; a shorter list throws IndexOutOfBounds here.
        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.analogInput)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            // The node id depends only on the instance number, so two manifests with the same
            // instance would produce the same node id.
            val analogInputNode = nodeFactory.createNode(
                context.nodeId("AnalogInput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetAnalogInputType,
                AnalogInputInstantiationCallback(objectId, propertyIds)
            ) as BACnetAnalogInputTypeNode

            val (name, description) = objectNamesAndDescriptions[index]

            // An empty object name falls back to the type plus instance number, e.g. instance 3
            // becomes "AnalogInput3", the same text used for the node id.
            analogInputNode.browseName = context.qualifiedName(
                name.ifEmpty { "AnalogInput${objectId.instanceNumber}" }
            )
            analogInputNode.displayName = LocalizedText.english(
                name.ifEmpty { "AnalogInput${objectId.instanceNumber}" }
            )
            analogInputNode.description = LocalizedText.english(description)

            // The inverse HasComponent reference makes this object appear as a component of the
            // object list node when browsing from that parent.
            analogInputNode.addReference(
                Reference(
                    analogInputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            // The node is added to the node manager before the alarm status members are attached
            // to its status flags node.
            nodeManager.addNode(analogInputNode)
            addAlarmStatusMembers(analogInputNode.statusFlagsNode, objectId)
        }
    }

    /**
     * Same steps as the analog input case, for analog output objects and their node type.
     */
    private suspend fun configureAnalogOutputs(
        client: BacnetIpClient,
        objectListNode: UaNode,
        manifests: List<ObjectManifest>
    ) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(
            manifests.map { it.objectId }
        )

        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.analogOutput)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val analogOutputNode = nodeFactory.createNode(
                context.nodeId("AnalogOutput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetAnalogOutputType,
                AnalogOutputInstantiationCallback(objectId, propertyIds)
            ) as BACnetAnalogOutputTypeNode

            val (name, description) = objectNamesAndDescriptions[index]

            analogOutputNode.browseName = context.qualifiedName(
                name.ifEmpty { "AnalogOutput${objectId.instanceNumber}" }
            )
            analogOutputNode.displayName = LocalizedText.english(
                name.ifEmpty { "AnalogOutput${objectId.instanceNumber}" }
            )
            analogOutputNode.description = LocalizedText.english(description)

            analogOutputNode.addReference(
                Reference(
                    analogOutputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(analogOutputNode)
            addAlarmStatusMembers(analogOutputNode.statusFlagsNode, objectId)
        }
    }

    /**
     * Same steps as the analog input case, for analog value objects and their node type.
     */
    private suspend fun configureAnalogValues(
        client: BacnetIpClient,
        objectListNode: UaNode,
        manifests: List<ObjectManifest>
    ) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(
            manifests.map { it.objectId }
        )

        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.analogValue)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val analogValueNode = nodeFactory.createNode(
                context.nodeId("AnalogValue${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetAnalogValueType,
                AnalogValueInstantiationCallback(objectId, propertyIds)
            ) as BACnetAnalogValueTypeNode

            val (name, description) = objectNamesAndDescriptions[index]

            analogValueNode.browseName = context.qualifiedName(
                name.ifEmpty { "AnalogValue${objectId.instanceNumber}" }
            )
            analogValueNode.displayName = LocalizedText.english(
                name.ifEmpty { "AnalogValue${objectId.instanceNumber}" }
            )
            analogValueNode.description = LocalizedText.english(description)

            analogValueNode.addReference(
                Reference(
                    analogValueNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(analogValueNode)
            addAlarmStatusMembers(analogValueNode.statusFlagsNode, objectId)
        }
    }
}
