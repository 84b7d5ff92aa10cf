package com.garvozo.ignition.drivers.bacnet

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds
import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateValueTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.FaultPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.InAlarmPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.MultiStateValueInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.OutOfServicePropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.OverriddenPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.sdk.server.model.nodes.variables.BaseDataVariableTypeNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

class BacnetIpAddressSpace : ManagedAddressSpaceFragmentWithLifecycle {
    private val context: DeviceContext
    private val coroutineScope: CoroutineScope

    private suspend fun configureMultiStateValues(
        client: BacnetIpClient,
        objectListNode: UaNode,
        manifests: List<ObjectManifest>
    ) {
        // Every object id is sent in a single call, so names and descriptions are fetched in one
        // batch and not once per object.
        val objectIds = manifests.map { it.objectId }
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(objectIds)

        manifests.forEachIndexed { idx, manifest ->
            require(manifest.objectType == ObjectType.multiStateValue)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val multiValuedNode = nodeFactory.createNode(
                context.nodeId("MultiStateValue${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetMultiStateValueType,
                MultiStateValueInstantiationCallback(objectId, propertyIds)
            ) as BACnetMultiStateValueTypeNode

            // Names and descriptions are matched to manifests by position, so
            // readObjectNamesAndDescriptions must return one entry per objectId in the same order
            // as the manifests.
            val (name, description) = objectNamesAndDescriptions[idx]

            // An object with an empty name falls back to "MultiStateValue" plus its instance
            // number, which is also the local part of its node id.
            multiValuedNode.browseName = context.qualifiedName(name.ifEmpty { "MultiStateValue${objectId.instanceNumber}" })
            multiValuedNode.displayName = LocalizedText.english(name.ifEmpty { "MultiStateValue${objectId.instanceNumber}" })
            multiValuedNode.description = LocalizedText.english(description)

            // The inverse HasComponent reference places this node as a component under
            // objectListNode without editing objectListNode itself.
            multiValuedNode.addReference(
                Reference(
                    multiValuedNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(multiValuedNode)

            // The status flags node is reached only after the parent node has been added, so the
            // flag members are built below a node the manager already holds.
            val statusFlagsNode = multiValuedNode.statusFlagsNode
            statusFlagsNode.addAlarmStatusMembers(objectId)
        }
    }

    // Adds the boolean InAlarm, Fault, Overridden and OutOfService members below a status flags node.
    private fun BaseDataVariableTypeNode.addAlarmStatusMembers(
        objectId: ObjectIdentifier
    ) {
        // Every member id is derived from the status flags node id, so each object's InAlarm,
        // Fault, Overridden and OutOfService ids stay unique as long as the parent ids differ.
        val inAlarmNode = UaVariableNode.builder(nodeContext)
            .setNodeId(nodeId.subNodeId("InAlarm"))
            .setBrowseName(context.qualifiedName("InAlarm"))
            .setDisplayName(LocalizedText.english("InAlarm"))
            .setDataType(Identifiers.Boolean)
            .buildAndAdd()

        val faultNode = UaVariableNode.builder(nodeContext)
            .setNodeId(nodeId.subNodeId("Fault"))
            .setBrowseName(context.qualifiedName("Fault"))
            .setDisplayName(LocalizedText.english("Fault"))
            .setDataType(Identifiers.Boolean)
            .buildAndAdd()

        val overriddenNode = UaVariableNode.builder(nodeContext)
            .setNodeId(nodeId.subNodeId("Overridden"))
            .setBrowseName(context.qualifiedName("Overridden"))
            .setDisplayName(LocalizedText.english("Overridden"))
            .setDataType(Identifiers.Boolean)
            .buildAndAdd()

        val outOfServiceNode = UaVariableNode.builder(nodeContext)
            .setNodeId(nodeId.subNodeId("OutOfService"))
            .setBrowseName(context.qualifiedName("OutOfService"))
            .setDisplayName(LocalizedText.english("OutOfService"))
            .setDataType(Identifiers.Boolean)
            .buildAndAdd()

        // Each flag node gets a delegate that serves its value from objectId, plus a
        // change-of-value hook for that same object.
        inAlarmNode.setPropertyDelegate(InAlarmPropertyDelegate(objectId))
        inAlarmNode.addAlarmStatusFlagCov(objectId, BacnetIpAddressSpaceAddAlarmStatusMembersClosure1x1)

        faultNode.setPropertyDelegate(FaultPropertyDelegate(objectId))
        faultNode.addAlarmStatusFlagCov(objectId, BacnetIpAddressSpaceAddAlarmStatusMembersClosure2x1)

        overriddenNode.setPropertyDelegate(OverriddenPropertyDelegate(objectId))
        overriddenNode.addAlarmStatusFlagCov(objectId, BacnetIpAddressSpaceAddAlarmStatusMembersClosure3x1)

        outOfServiceNode.setPropertyDelegate(OutOfServicePropertyDelegate(objectId))
        outOfServiceNode.addAlarmStatusFlagCov(objectId, BacnetIpAddressSpaceAddAlarmStatusMembersClosure4x1)

        // The flag nodes are linked as components only after their delegates are set, so a browse
        // never finds a member that has no delegate.
        addComponent(inAlarmNode)
        addComponent(faultNode)
        addComponent(overriddenNode)
        addComponent(outOfServiceNode)
    }

    override fun read(
        context: AttributeServices.ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ) {
        // The read returns at once and the results are produced later inside the coroutine, so
        // nothing after launch may assume the values have been read.
        coroutineScope.launch(block = BacnetIpAddressSpaceReadClosure(readValueIds, context, this, maxAge, timestamps))
    }

}
