package com.garvozo.ignition.drivers.bacnet

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds
import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryValueTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateInputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateOutputTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.BinaryValueInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.MultiStateInputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.MultiStateOutputInstantiationCallback
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText

// Creates the binary value, multi-state input and multi-state output nodes from their
// object manifests and attaches them under the object list node.
class BacnetIpAddressSpace(
    private val context: DeviceContext
) : ManagedAddressSpaceFragmentWithLifecycle() {
    /**
     * Reads every name and description in one call before any node is built. The loop then pairs
     * result i with manifest i, so the result must be the same length and in the same order as the
     * manifests. An empty manifest list creates no nodes.
     */
    private suspend fun configureBinaryValues(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })
        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.binaryValue)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            // The node id depends only on the instance number. Two manifests with the same
            // instance produce the same node id.
            val binaryValueNode = nodeFactory.createNode(
                context.nodeId("BinaryValue${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetBinaryValueType,
                BinaryValueInstantiationCallback(objectId, propertyIds)
            ) as BACnetBinaryValueTypeNode

            // The name and description are matched to the manifest by position, not by object id.
            // A shorter result list makes this index throw.
            val (name, description) = objectNamesAndDescriptions[index]
            // An empty object name falls back to the node id text, e.g. instance 7 gives
            // "BinaryValue7". This keeps the browse name and display name from being empty.
            binaryValueNode.browseName = context.qualifiedName(name.ifEmpty { "BinaryValue${objectId.instanceNumber}" })
            binaryValueNode.displayName = LocalizedText.english(name.ifEmpty { "BinaryValue${objectId.instanceNumber}" })
            binaryValueNode.description = LocalizedText.english(description)

            // This is an inverse HasComponent reference, so the object list node becomes the
            // parent of this node. It is added before addNode, so the node already carries the
            // reference when it is registered.
            binaryValueNode.addReference(
                Reference(
                    binaryValueNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            nodeManager.addNode(binaryValueNode)

            // The status flags child comes from type instantiation in createNode. Alarm status
            // members are attached only after the parent node is in the node manager.
            val statusFlagsNode = binaryValueNode.statusFlagsNode
            addAlarmStatusMembers(statusFlagsNode, objectId)
        }
    }


    /**
     * Same steps as configureBinaryValues, for multi-state inputs. The index pairing and
     * empty-name fallback rules are the same, e.g. "MultiStateInput3".
     */
    private suspend fun configureMultiStateInputs(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })
        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.multiStateInput)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val multiStateInputNode = nodeFactory.createNode(
                context.nodeId("MultiStateInput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetMultiStateInputType,
                MultiStateInputInstantiationCallback(objectId, propertyIds)
            ) as BACnetMultiStateInputTypeNode

            val (name, description) = objectNamesAndDescriptions[index]
            multiStateInputNode.browseName = context.qualifiedName(name.ifEmpty { "MultiStateInput${objectId.instanceNumber}" })
            multiStateInputNode.displayName = LocalizedText.english(name.ifEmpty { "MultiStateInput${objectId.instanceNumber}" })
            multiStateInputNode.description = LocalizedText.english(description)

            multiStateInputNode.addReference(
                Reference(
                    multiStateInputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(multiStateInputNode)
            val statusFlagsNode = multiStateInputNode.statusFlagsNode
            addAlarmStatusMembers(statusFlagsNode, objectId)
        }
    }

    /**
     * Same steps as configureBinaryValues, for multi-state outputs. The index pairing and
     * empty-name fallback rules are the same, e.g. "MultiStateOutput12".
     */
    private suspend fun configureMultiStateOutputs(client: BacnetIpClient,objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })
        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.multiStateOutput)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val multiStateOutputNode = nodeFactory.createNode(
                context.nodeId("MultiStateOutput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetMultiStateOutputType,
                MultiStateOutputInstantiationCallback(objectId, propertyIds)
            ) as BACnetMultiStateOutputTypeNode

            val (name, description) = objectNamesAndDescriptions[index]
            multiStateOutputNode.browseName = context.qualifiedName(name.ifEmpty { "MultiStateOutput${objectId.instanceNumber}" })
            multiStateOutputNode.displayName = LocalizedText.english(name.ifEmpty { "MultiStateOutput${objectId.instanceNumber}" })
            multiStateOutputNode.description = LocalizedText.english(description)

            multiStateOutputNode.addReference(
                Reference(
                    multiStateOutputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(multiStateOutputNode)
            val statusFlagsNode = multiStateOutputNode.statusFlagsNode
            addAlarmStatusMembers(statusFlagsNode, objectId)
        }
    }


}
