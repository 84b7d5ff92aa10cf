/*
 * Simulates an OPC UA device whose tags come from a subclass: it indexes them in a tag tree,
 * exposes that tree as folder and variable nodes, and samples tag values for subscribed data
 * items. The startup task runs addSimTags, then buildNode from the tree root, then
 * onDataItemsCreated for items that already exist; node building and item lookup both need the
 * filled tree. Each matched data item gets a SampledDriverTag stored in subscribedItems. The
 * delete, modify and monitoring-mode callbacks look samplers up there by item. Shutdown stops
 * every sampler and then cancels the supervisor job that all sampler coroutines run under.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators

import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.opcua.server.api.ManagedDevice
import com.garvozo.ignition.gateway.opcua.server.parseNda
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.Animatable
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.xopc.driver.api.tags.DriverTag
import com.garvozo.xopc.driver.api.tags.WritableDriverTag
import com.garvozo.xopc.driver.util.TagTree
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

abstract class AbstractSimulatorDevice(
    deviceType: DeviceType,
    deviceContext: DeviceContext,
) : ManagedDevice(deviceType, deviceContext) {

    /**
     * As a SupervisorJob, a failing child coroutine does not cancel the other samplers, while
     * cancelling it at shutdown stops them all.
     */
    internal val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    /**
     * Holds only items whose node id resolved to a tag; unmatched items never enter, so later
     * callbacks skip them.
     */
    internal val subscribedItems: ConcurrentMap<DataItem, SampledDriverTag> = Maps.newConcurrentMap()
    internal val tagTree: TagTree<DriverTag> = TagTree()
    internal val driverTags: MutableList<DriverTag> = Lists.newCopyOnWriteArrayList()

    init {
        lifecycleManager.addStartupTask{
            addSimTags { t ->
                driverTags.add(t)
                // Tags go into the tree under a "_Meta:" prefix, which folder names strip again in
                // buildNode.
                tagTree.addTag("_Meta:${t.address}", t)
            }
            buildNode(tagTree.root)
            // Gives samplers to data items that were created before this device started.
            onDataItemsCreated(deviceContext.subscriptionModel.getDataItems(name))
        }

        lifecycleManager.addShutdownTask{
            subscribedItems.values.forEach {
                it.shutdown()
            }
            // Blocks the shutdown task until every child coroutine has finished cancelling.
            runBlocking {
                supervisor.cancelAndJoin()
            }
        }
    }

    /**
     * Reports "Running" whatever the lifecycle state is.
     */
    override fun getStatus(): String {
        return "Running"
    }

    /**
     * Recursively adds a node for treeNode and then its children, each linked by an inverse
     * Organizes reference. The root becomes a folder named "[name]" under the device root. Entries
     * with a tag become variables, and other entries become folders.
     */
    internal fun buildNode(treeNode: TagTree.TagTreeNode<DriverTag>) {
        val (node, reference) = if (treeNode.parent == null) {
            UaFolderNode(
                nodeContext,
                deviceContext.nodeId(treeNode.address),
                deviceContext.qualifiedName("[$name]"),
                LocalizedText("[$name]"),
            ).let {
                it to Reference(it.nodeId, Identifiers.Organizes, deviceContext.rootNodeId.expanded(), Reference.Direction.INVERSE)
            }
        } else {
            if (treeNode.tag != null) {
                // Only WritableDriverTag instances get write access; every other tag is read-only
                // for all users.
                val access = if (treeNode.tag is WritableDriverTag) {
                    AccessLevel.READ_WRITE
                } else {
                    AccessLevel.READ_ONLY
                }

                val tag = UaVariableNode.builder(nodeContext)
                    .setNodeId(deviceContext.nodeId(treeNode.address))
                    .setBrowseName(deviceContext.qualifiedName(treeNode.addressElement))
                    .setDisplayName(LocalizedText(treeNode.addressElement))
                    .setDataType(treeNode.tag.dataType.nodeId)
                    .setTypeDefinition(Identifiers.BaseDataVariableType)
                    .setAccessLevel(access)
                    .setUserAccessLevel(access)
                    .setMinimumSamplingInterval(250.0)
                    .build()
                    .apply {
                        // Attribute access for the variable goes through a delegate built from
                        // this node and its tree entry.
                        attributeDelegate = AbstractSimulatorDeviceBuildNodeInlinedAlsoLambda1(this, treeNode)
                    }

                tag
            } else {
                UaFolderNode(
                    nodeContext,
                    deviceContext.nodeId(treeNode.address),
                    deviceContext.qualifiedName(treeNode.addressElement.removePrefix("_Meta:")),
                    LocalizedText(treeNode.addressElement.removePrefix("_Meta:")),
                )
            }.run {
                // This branch runs only for non-root entries, so the parent exists and its node id
                // is the reference target.
                this to Reference(
                    this.nodeId,
                    Identifiers.Organizes,
                    deviceContext.nodeId(treeNode.parent!!.address).expanded(),
                    Reference.Direction.INVERSE,
                )
            }
        }

        // The node is added before its children recurse, so a parent's node is registered before
        // any child references it.
        nodeManager.addNode(node)
        node.addReference(reference)

        treeNode.children.forEach {
            buildNode(it)
        }
    }

    /**
     * Implementations call addTag once per tag; startup calls this method a single time.
     */
    abstract fun addSimTags(addTag: (DriverTag) -> Unit)

    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        dataItems.forEach { item ->
            val nda = parseNda(item.readValueId.nodeId)
            // Yields null when the node id does not parse or no tree entry holds a tag at that
            // address.
            val tag = nda?.run { tagTree.findTag(nda.address)?.tag }

            if (tag != null) {
                val sampledTag = SampledDriverTag(item, tag)
                sampledTag.startup()
                subscribedItems[item] = sampledTag
            } else {
                // Unmatched items get a fixed status code and no sampler.
                item.quality = StatusCode(0x80340000)
            }
        }
    }

    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        dataItems.forEach { item ->
            subscribedItems.remove(item)?.run {
                shutdown()
            }
        }
    }

    override fun onDataItemsModified(dataItems: List<DataItem>) {
        dataItems.forEach { dataItem ->
            subscribedItems[dataItem]?.run {
                // Applies the item's new sampling interval to its running sampler.
                modifyRate(dataItem.samplingInterval)
            }
        }
    }

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        monitoredItems
            .mapNotNull { it as? DataItem }
            .forEach { dataItem ->
                subscribedItems[dataItem]?.run {
                    // Mirrors the item's sampling flag onto the sampler instead of removing it.
                    samplingEnabled = dataItem.isSamplingEnabled
                }
            }
    }

    /**
     * Runs on the device's coroutine scope and OpcUaModule.tickManager.
     */
    inner class SampledDriverTag(dataItem: DataItem, private val driverTag: DriverTag) : SampledDataItem(dataItem, coroutineScope, OpcUaModule.tickManager) {
        override fun onShutdown() {
            super.onShutdown()
            // Applies a fixed status code to the item after the sampler stops.
            item.setQuality(StatusCode(0x40900000L))
        }

        override suspend fun sampleCurrentValue(currentTime: Long): DataValue {
            (driverTag as? Animatable)?.let {
                it.tick(currentTime)
            }

            return driverTag.value
        }
    }
}
