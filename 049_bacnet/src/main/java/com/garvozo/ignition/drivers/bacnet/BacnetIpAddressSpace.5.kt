package com.garvozo.ignition.drivers.bacnet

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds
import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogValueTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryInputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryOutputTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.BinaryInputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.BinaryOutputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.LargeAnalogValueInstantiationCallback
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText

class BacnetIpAddressSpace(private val context: DeviceContext) : ManagedAddressSpaceFragmentWithLifecycle() {

    private suspend fun configureLargeAnalogValues(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        // One batched read of names and descriptions covers every object in the list before any
        // node is built; an empty manifest list builds no nodes.
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })

        for ((obji, manifest) in manifests.withIndex()) {
            // Each manifest in this list must be a large analog value; any other type throws
            // IllegalArgumentException, and nodes already added for earlier entries stay in place.
            require(manifest.objectType == ObjectType.largeAnalogValue)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            // The node id comes only from the instance number, so it stays stable even if the
            // device renames the object, e.g. instance 7 gives "LargeAnalogValue7".
            val largeAnalogValueNode = nodeFactory.createNode(
                context.nodeId("LargeAnalogValue${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetAnalogValueType,
                LargeAnalogValueInstantiationCallback(objectId, propertyIds)
            ) as BACnetAnalogValueTypeNode

            // Names and descriptions are matched to manifests by position, so
            // readObjectNamesAndDescriptions must return one pair per requested id in the same
            // order; a shorter result throws IndexOutOfBoundsException here.
            val (objectName, objectDescription) = objectNamesAndDescriptions[obji]

            // Fall back to a generated name when the device reports an empty object name
            largeAnalogValueNode.browseName = context.qualifiedName(
                if (objectName.isEmpty()) {
                    "LargeAnalogValue${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            // The display name uses the same fallback as the browse name so both stay in step.
            largeAnalogValueNode.displayName = LocalizedText.english(
                if (objectName.isEmpty()) {
                    "LargeAnalogValue${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            largeAnalogValueNode.description = LocalizedText.english(objectDescription)

            // The inverse HasComponent reference makes the object list node the parent of this
            // node without editing the parent node itself.
            largeAnalogValueNode.addReference(
                Reference(
                    largeAnalogValueNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            // The node must be in the node manager before its alarm status members are attached
            // below.
            nodeManager.addNode(largeAnalogValueNode)

            addAlarmStatusMembers(largeAnalogValueNode.statusFlagsNode, objectId)
        }
    }

    /**
     * Builds one binary input node per manifest under the object list node, following the same
     * steps as the large analog value case.
     */
    private suspend fun configureBinaryInputs(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })

        for ((obji, manifest) in manifests.withIndex()) {
            // Every manifest must be a binary input; a mismatch throws partway through, and
            // earlier nodes remain added.
            require(manifest.objectType == ObjectType.binaryInput)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val binaryInputNode = nodeFactory.createNode(
                context.nodeId("BinaryInput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetBinaryInputType,
                BinaryInputInstantiationCallback(objectId, propertyIds)
            ) as BACnetBinaryInputTypeNode

            // Relies on the batched read returning results in manifest order.
            val (objectName, objectDescription) = objectNamesAndDescriptions[obji]

            // An empty object name falls back to "BinaryInput" plus the instance number, e.g.
            // "BinaryInput3".
            binaryInputNode.browseName = context.qualifiedName(
                if (objectName.isEmpty()) {
                    "BinaryInput${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            binaryInputNode.displayName = LocalizedText.english(
                if (objectName.isEmpty()) {
                    "BinaryInput${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            binaryInputNode.description = LocalizedText.english(objectDescription)

            binaryInputNode.addReference(
                Reference(
                    binaryInputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(binaryInputNode)

            addAlarmStatusMembers(binaryInputNode.statusFlagsNode, objectId)
        }
    }

    /**
     * Builds one binary output node per manifest under the object list node, following the same
     * steps as the binary input case.
     */
    private suspend fun configureBinaryOutputs(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })

        for ((obji, manifest) in manifests.withIndex()) {
            // Every manifest must be a binary output; a mismatch throws partway through, and
            // earlier nodes remain added.
            require(manifest.objectType == ObjectType.binaryOutput)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val binaryOutputNode = nodeFactory.createNode(
                context.nodeId("BinaryOutput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetBinaryOutputType,
                BinaryOutputInstantiationCallback(objectId, propertyIds)
            ) as BACnetBinaryOutputTypeNode

            // Relies on the batched read returning results in manifest order.
            val (objectName, objectDescription) = objectNamesAndDescriptions[obji]

            // An empty object name falls back to "BinaryOutput" plus the instance number.
            binaryOutputNode.browseName = context.qualifiedName(
                if (objectName.isEmpty()) {
                    "BinaryOutput${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            binaryOutputNode.displayName = LocalizedText.english(
                if (objectName.isEmpty()) {
                    "BinaryOutput${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            binaryOutputNode.description = LocalizedText.english(objectDescription)

            binaryOutputNode.addReference(
                Reference(
                    binaryOutputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(binaryOutputNode)

            addAlarmStatusMembers(binaryOutputNode.statusFlagsNode, objectId)
        }
    }
}
