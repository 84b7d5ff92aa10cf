/*
 * Holds the OPC UA folder tree and monitored-item sampling for one FINS device. At startup it adds
 * a device folder under the context's root node and a "Tags" folder beneath it. Callers then build
 * tag-path folders under "Tags" on demand. Monitored data items each get a SampledNode that runs
 * in a coroutine scope owned by a SupervisorJob, tracked in a concurrent map keyed by the
 * DataItem. The later callbacks look nodes up in that map. At shutdown the supervisor is cancelled
 * and joined, which stops every sampling coroutine.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.google.common.collect.Maps
import com.garvozo.ignition.drivers.omron.fins.FinsDevice
import com.garvozo.ignition.gateway.opcua.drivers.SampledDataItem
import com.garvozo.ignition.gateway.opcua.drivers.SampledNode
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

class FinsLocalAddressSpace(
    server: OpcUaServer,
    private val device: FinsDevice
) : ManagedAddressSpaceFragmentWithLifecycle(server, device) {

    private val filter = SimpleAddressSpaceFilter.create { nodeId -> nodeManager.containsNode(nodeId) }
    /**
     * With a SupervisorJob, a failed sampling coroutine does not cancel its siblings, and
     * cancelling it cancels all of them at once.
     */
    private val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + OpcUa.SHARED_DISPATCHER)
    /**
     * A concurrent map lets the create, modify and delete callbacks touch entries without external
     * locking.
     */
    private val sampledDataItems = Maps.newConcurrentMap<DataItem, SampledDataItem>()

    /**
     * Root folder under which the tag path folder nodes are built.
     */
    private lateinit var tagsFolderNode: UaNode

    init {
        lifecycleManager.addStartupTask { onStartup() }
        lifecycleManager.addShutdownTask { onShutdown() }
    }

    private fun onStartup() {
        // Create the device folder node
        val deviceFolderNode = UaFolderNode(
            nodeContext,
            device.context.nodeId(""),
            device.context.qualifiedName("[${device.context.name}]"),
            LocalizedText("[${device.context.name}]")
        ).apply {
            // The inverse Organizes reference makes the context's root node the browse parent of
            // the device folder.
            addReference(Reference(
                nodeId,
                NodeIds.Organizes,
                device.context.rootNodeId.expanded(),
                Reference.Direction.INVERSE
            ))
        }
        nodeManager.addNode(deviceFolderNode)

        // Create the "Tags" folder
        tagsFolderNode = UaFolderNode(
            nodeContext,
            device.context.nodeId("Tags"),
            device.context.qualifiedName("Tags"),
            LocalizedText("Tags")
        ).apply {
            addReference(Reference(nodeId, NodeIds.Organizes, deviceFolderNode.nodeId.expanded(), Reference.Direction.INVERSE))
        }
        // This is added after the device folder because its inverse reference points at that
        // folder's node id.
        nodeManager.addNode(tagsFolderNode)
    }

    private fun onShutdown() {
        // Blocks the shutdown task until all sampling coroutines have finished cancelling.
        runBlocking { supervisor.cancelAndJoin() }
    }

    override fun getFilter(): AddressSpaceFilter = filter

    /**
     * Builds a folder node structure based on the Tag Path structure. The parent folder node is [tagsFolderNode].
     * Returns the deepest or last [UaNode].
     */
    internal fun buildTagPathFolderNodes(tagPathComponents: List<String>): UaNode {
        // An empty path throws IllegalArgumentException.
        require(tagPathComponents.isNotEmpty())

        // The last component is the tag itself, so only the preceding components become folders.
        // For example, ["Foo", "Bar", "Tag1"] creates the folders Foo and Foo.Bar and returns
        // Foo.Bar, while ["Tag1"] returns the Tags folder.
        return if (tagPathComponents.size == 1) {
            tagsFolderNode
        } else {
            buildTagPathFolderNodes(tagsFolderNode, tagPathComponents.dropLast(1))
        }
    }

    /**
     * Walks the path one component at a time, and each recursion passes the child folder and the
     * remaining components.
     */
    private fun buildTagPathFolderNodes(parent: UaNode, tagPathComponents: List<String>): UaNode {
        if (tagPathComponents.isEmpty()) {
            return parent
        }

        val component = tagPathComponents[0]  // e.g., Foo

        val nodeId = parent.nodeId.extend(component)
        // Existing folders are reused, so tags that share a prefix share folder nodes and repeated
        // calls add nothing new.
        if (!nodeManager.containsNode(nodeId)) {
            UaFolderNode(
                nodeContext,
                nodeId,
                device.context.qualifiedName(component),
                LocalizedText(component)
            ).apply {
                // Link to parent node with Organizes relationship.
                addReference(Reference(this.nodeId, NodeIds.Organizes, parent.nodeId.expanded(), Reference.Direction.INVERSE))
                nodeManager.addNode(this)
            }
        }

        // Fetched from the node manager so the same path works whether the folder was just created
        // or already existed.
        val node = nodeManager.get(nodeId) as UaNode

        return buildTagPathFolderNodes(node, tagPathComponents.drop(1))
    }

    // Appends "." and the given id to this NodeId's identifier.
    private fun NodeId.extend(id: String): NodeId {
        // For example, a parent identifier "X.Foo" extended with "Bar" becomes "X.Foo.Bar" in the
        // same namespace.
        return NodeId(namespaceIndex, "$identifier.$id")
    }

    // region // Data Items
    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        dataItems.forEach {
            val nodeId = it.readValueId.nodeId
            // The supplier looks the node up again on each call, so it sees whatever node
            // currently has that id.
            val node = SampledNode(it, coroutineScope) { nodeManager[nodeId] }
            node.startup()
            sampledDataItems[it] = node
        }
    }

    override fun onDataItemsModified(dataItems: List<DataItem>) {
        dataItems.forEach { sampledDataItems[it]?.itemModified() }
    }

    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        // Removing the entry before shutting it down means later modify or monitoring-mode
        // callbacks find no entry and skip it.
        dataItems.forEach { sampledDataItems.remove(it)?.shutdown() }
    }

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        // Monitored items with no entry in the map are skipped.
        monitoredItems.forEach { sampledDataItems[it]?.monitoringModeChanged() }
    }
    // endregion
}
