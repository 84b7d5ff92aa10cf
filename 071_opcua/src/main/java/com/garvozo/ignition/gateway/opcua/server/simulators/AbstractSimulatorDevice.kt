/*
 * Exposes simulated driver tags as an OPC UA node tree and serves their values both on direct
 * reads and through sampled subscriptions. At startup, the subclass fills the tag tree through
 * addSimTags. The tree is then walked recursively to create nodes under the device root, and the
 * data items the subscription model already holds are bound to tags. Each bound data item gets a
 * SampledDriverTag, kept in a concurrent map keyed by the item, which the subscription callbacks
 * add to, remove from, or notify. Shutdown stops every sampler and then runs StopSamplersAction
 * blocking.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators

import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.ManagedDevice
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.parseNda
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.Animatable
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.xopc.driver.api.tags.DriverTag
import com.garvozo.xopc.driver.api.tags.WritableDriverTag
import com.garvozo.xopc.driver.util.TagTree
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

abstract class AbstractSimulatorDevice(
    deviceContext: DeviceContext
) : ManagedDevice(deviceContext) {

    /**
     * Parent job of the sampling scope; as a supervisor, a failing child coroutine does not cancel
     * its siblings.
     */
    internal val supervisor: CompletableJob = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

    /**
     * One sampler per bound data item; items whose node has no tag are never stored here.
     */
    private val subscribedItems = Maps.newConcurrentMap<DataItem, SampledDriverTag>()

    override fun getStatus(): String = "Running"

    internal val tagTree = TagTree<DriverTag>()

    internal val driverTags: List<DriverTag> = Lists.newCopyOnWriteArrayList<DriverTag>()

    init {
        lifecycleManager.addStartupTask {
            // Tags must be registered before the tree is walked, or buildNode would only find the
            // root.
            addSimTags(AddSimulatedTagAction(this))

            //create the nodes
            tagTree.root.let {
                buildNode(it)
            }

            // Binds the data items the subscription model already has for this device, so they get
            // samplers like later ones.
            val dataItems = deviceContext.subscriptionModel.getDataItems(name)
            onDataItemsCreated(dataItems)
        }

        lifecycleManager.addShutdownTask {
            //we need to destroy the data items
            for (dataItem in subscribedItems.values) {
                // Entries are not removed here; each shutdown also sets the item's quality, see
                // SampledDriverTag.
                dataItem.shutdown()
            }

            runBlocking(block = StopSamplersAction(this))
        }
    }

    /**
     * Creates the node for one tree entry, adds it, and links it to its parent with an inverse
     * Organizes reference, then recurses into the children. Because of this order, a parent is
     * always added before its children. The root becomes a folder named "[name]" under the device
     * root, entries with a tag become variables, and entries without one become folders.
     */
    private fun buildNode(treeNode: TagTree.TagTreeNode<DriverTag>) {
        val node: UaNode
        var nodeRef: Reference? = null

        if (treeNode.parent == null) {
            // Top level branch
            val path = treeNode.address

            node = UaFolderNode(
                nodeContext,
                deviceContext.nodeId(path),
                deviceContext.qualifiedName("[$name]"),
                LocalizedText("[$name]")
            )

            nodeRef = Reference(
                node.nodeId,
                Identifiers.Organizes,
                deviceContext.rootNodeId.expanded(),
                Reference.Direction.INVERSE
            )
        } else {
            // Leaf or sub-folder
            if (treeNode.tag != null) {
                // Only WritableDriverTag instances get write access, and the same level is used
                // for both the access level and the user access level.
                val access = when (treeNode.tag) {
                    is WritableDriverTag -> AccessLevel.READ_WRITE
                    else -> AccessLevel.READ_ONLY
                }

                node = UaVariableNode.builder(nodeContext).apply {
                    setNodeId(deviceContext.nodeId(treeNode.address))
                    setBrowseName(deviceContext.qualifiedName(treeNode.addressElement))
                    setDisplayName(LocalizedText(treeNode.addressElement))
                    setDataType(treeNode.tag.dataType.nodeId)
                    setTypeDefinition(Identifiers.BaseDataVariableType)
                    setAccessLevel(access)
                    setUserAccessLevel(access)
                    setMinimumSamplingInterval(250.0)
                }.build().also {
                    // Values are not stored on the node. A read ticks an Animatable tag with the
                    // wall clock and returns the tag's current value. A write reaches the tag only
                    // when it is a WritableDriverTag and otherwise has no effect.
                    it.filterChain.addLast(AttributeFilters.getSetValue(
                        { _ ->
                            // simulated nodes just do everything live in get/set
                            val treeTag = treeNode.tag
                            (treeTag as? Animatable)?.tick(System.currentTimeMillis())
                            treeTag.value
                        },
                        { _, value: DataValue ->
                            (treeNode.tag as? WritableDriverTag)?.setValue(value)
                        }
                    ))
                }
            } else {
                // Folder node; its name drops the "_Meta:" prefix
                val folderName = treeNode.addressElement.removePrefix("_Meta:")

                node = UaFolderNode(
                    nodeContext,
                    deviceContext.nodeId(treeNode.address),
                    deviceContext.qualifiedName(folderName),
                    LocalizedText(folderName)
                )
            }

            nodeRef = Reference(
                node.nodeId,
                Identifiers.Organizes,
                deviceContext.nodeId(treeNode.parent.address).expanded(),
                Reference.Direction.INVERSE
            )
        }

        nodeManager.addNode(node)
        node.addReference(nodeRef)

        treeNode.children.forEach { buildNode(it) }
    }

    /**
     * Called once at startup with an AddSimulatedTagAction, through which the subclass supplies
     * each simulated tag.
     */
    abstract fun addSimTags(addTag: (DriverTag) -> Unit)

    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        for (dataItem in dataItems) {
            // If the node id does not parse, has no matching tree entry, or maps to a folder, the
            // chain yields null. The item then gets a fixed status code and no sampler.
            val nodeAddress = dataItem.readValueId.nodeId.parseNda()

            if (nodeAddress != null) {
                tagTree.findTag(nodeAddress.address)?.tag
            } else {
                null
            }?.let { tag ->
                subscribedItems[dataItem] =
                    SampledDriverTag(dataItem, tag).also(SampledDriverTag::startup)
            }
                ?: run { dataItem.setQuality(StatusCode(0x80340000L)) }
        }
    }

    /**
     * Items without a sampler are ignored; removed ones are shut down.
     */
    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        dataItems.forEach {
            subscribedItems.remove(it)?.shutdown()
        }
    }

    override fun onDataItemsModified(dataItems: List<DataItem>) {
        dataItems.forEach { modifiedItem ->
            subscribedItems[modifiedItem]?.itemModified()
        }
    }

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        // Only data items that have a sampler are notified; other monitored items are skipped.
        for (item in monitoredItems.mapNotNull { it as? DataItem }) {
            val tag = subscribedItems[item] ?: continue
            tag.monitoringModeChanged()
        }
    }

    /**
     * Binds one data item to one driver tag and samples on this device's coroutine scope, using
     * the module tick manager.
     */
    inner class SampledDriverTag(dataItem: DataItem, private val driverTag: DriverTag) :
        SampledDataItem(
            dataItem,
            coroutineScope,
            OpcUaModule.tickManager
        ) {
        override fun shutdown() {
            super.shutdown()
            // After the base shutdown, the item's quality is set to a fixed status code.
            item.setQuality(StatusCode(0x40900000L))
        }

        /**
         * Ticks with the sample time passed in rather than the wall clock used by the node read
         * path.
         */
        override suspend fun sampleCurrentValue(currentTime: Long): DataValue {
            val treeTag = driverTag

            (treeTag as? Animatable)?.tick(currentTime)

            return treeTag.value
        }
    }
}
