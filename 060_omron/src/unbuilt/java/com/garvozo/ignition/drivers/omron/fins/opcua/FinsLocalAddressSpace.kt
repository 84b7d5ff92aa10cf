/*
 * Publishes one FINS device in a Milo OPC UA server as a folder tree, and keeps a sampler for each
 * subscribed data item. At startup a device folder is placed under the device context's root, and
 * a Tags folder is placed under it. buildTagPathFolderNodes then creates nested folders below Tags
 * on demand. Each created data item gets a SampledNode that runs in one shared coroutine scope and
 * is tracked in a concurrent map; later modify, delete and monitoring-mode calls find it there.
 * Shutdown cancels that scope's supervisor.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.google.common.collect.Maps
import com.garvozo.ignition.drivers.omron.fins.FinsDevice
import com.garvozo.ignition.gateway.opcua.drivers.SampledNode
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

class FinsLocalAddressSpace(
    server: OpcUaServer,
    private val device: FinsDevice
) : ManagedAddressSpaceFragmentWithLifecycle(server, device) {

    /**
     * The fragment claims only node ids that its node manager holds at the time of the query, so
     * folders added later are covered as soon as they are added.
     */
    private val filter = SimpleAddressSpaceFilter.create { nodeManager.containsNode(it) }

    /**
     * Assigned in onStartup. Calling buildTagPathFolderNodes before startup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tagsFolderNode: UaNode

    init {
        lifecycleManager.addStartupTask {
            onStartup()
        }

        lifecycleManager.addShutdownTask {
            onShutdown()
        }
    }

    private fun onStartup() {
        val deviceFolderNode = UaFolderNode(
            nodeContext,
            device.context.nodeId(""),
            device.context.qualifiedName("[${device.name}]"),
            LocalizedText("[${device.name}]")
        ).apply {
            // The inverse Organizes reference makes the context root organize this folder, so a
            // client browsing from the root reaches it.
            addReference(
                Reference(
                    nodeId,
                    Identifiers.Organizes,
                    device.context.rootNodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
        }

        nodeManager.addNode(deviceFolderNode)

        tagsFolderNode = UaFolderNode(
            nodeContext,
            device.context.nodeId("Tags"),
            device.context.qualifiedName("Tags"),
            LocalizedText("Tags")
        ).also {
            it.addReference(
                Reference(
                    it.nodeId,
                    Identifiers.Organizes,
                    deviceFolderNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
        }

        nodeManager.addNode(tagsFolderNode)
    }

    /**
     * A SupervisorJob keeps a failing child coroutine from cancelling its siblings or the scope.
     */
    private val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    private fun onShutdown() {
        runBlocking {
            // Blocks the shutdown task until every child of the supervisor has finished
            // cancelling.
            supervisor.cancelAndJoin()
        }
    }

    override fun getFilter(): AddressSpaceFilter {
        return filter
    }

    /**
     * Builds the folder nodes for a tag path; the last component is the tag itself
     * and gets no folder. Returns the folder that should contain the tag.
     */
    internal fun buildTagPathFolderNodes(tagPathComponents: List<String>): UaNode {
        // An empty path throws IllegalArgumentException. A one-element path is a tag placed
        // directly in Tags.
        require(tagPathComponents.isNotEmpty())

        if (tagPathComponents.size == 1) {
            return tagsFolderNode
        } else {
            // For ["A", "B", "t"], folders are built for A and B, and the B folder is returned as
            // the parent of t.
            val components = tagPathComponents.dropLast(1)

            return buildTagPathFolderNodes(tagsFolderNode, components)
        }
    }

    private fun buildTagPathFolderNodes(parent: UaNode, tagPathComponents: List<String>): UaNode {
        if (tagPathComponents.isEmpty()) return parent

        val component = tagPathComponents[0]

        // If the Tags folder's identifier is T, component A yields T.A and then component B yields
        // T.A.B, all in the parent's namespace.
        val id = parent.nodeId.extend(component)

        // Paths that share a prefix reuse existing folders, so repeated calls create no duplicate
        // nodes.
        if (!nodeManager.containsNode(id)) {
            val child = UaFolderNode(
                nodeContext,
                id,
                device.context.qualifiedName(component),
                LocalizedText(component)
            )

            child.addReference(
                Reference(
                    child.nodeId,
                    Identifiers.Organizes,
                    parent.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(child)
        }

        // The folder is read back from the manager, so the new-folder and existing-folder cases
        // continue the same way.
        val child = nodeManager.get(id)!!

        return buildTagPathFolderNodes(child, tagPathComponents.drop(1))
    }

    private fun NodeId.extend(id: String): NodeId {
        return NodeId(namespaceIndex, "${this.identifier}.$id")
    }

    private val sampledDataItems = Maps.newConcurrentMap<DataItem, SampledDataItem>()

    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        for (item in dataItems) {
            val nodeId = item.readValueId.nodeId

            // The supplier looks the node up by id when it runs, instead of holding a node
            // reference.
            val sampledNode = SampledNode(item, coroutineScope) {
                nodeManager[nodeId]
            }.also {
                it.startup()
            }

            // Keyed by the DataItem itself, so later callbacks must pass the same item objects to
            // find their sampler.
            sampledDataItems[item] = sampledNode
        }
    }

    override fun onDataItemsModified(dataItems: List<DataItem>) {
        for (dataItem in dataItems) {
            // Items with no sampler in the map are skipped.
            sampledDataItems[dataItem]?.modifyRate(dataItem.samplingInterval)
        }
    }

    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        for (dataItem in dataItems) {
            // Removing before shutdown means a later callback for the same item finds nothing.
            sampledDataItems.remove(dataItem)?.shutdown()
        }
    }

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        for (monitoredItem in monitoredItems) {
            // The monitored item is used as the key, so only items registered in
            // onDataItemsCreated change.
            sampledDataItems[monitoredItem]?.let { sampled ->
                sampled.samplingEnabled = monitoredItem.isSamplingEnabled
            }
        }
    }
}
