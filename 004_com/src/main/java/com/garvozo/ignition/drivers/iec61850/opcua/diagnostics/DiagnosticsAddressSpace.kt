/*
 * Exposes driver health as OPC UA nodes in a [Diagnostics] folder under the device's root node.
 * The Hostname, Connected and Status values, plus a Counters subfolder of event tallies, are all
 * computed when a node is read rather than stored. Request code sends DiagnosticsEvent values into
 * an unbounded channel. The inner event manager drains that channel on one coroutine and bumps the
 * matching counter, and the counter nodes report those counters. A private SubscriptionModel
 * samples data items for these nodes: at startup it receives the device's existing items that
 * belong here, and at shutdown its items are marked uncertain.
 */
package com.garvozo.ignition.drivers.iec61850.opcua.diagnostics

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

/**
 * CONTRACT: DiagnosticsAddressSpace
 *   inputs: DiagnosticsEvent values sent to diagnosticsChannel
 *   outputs: OPC UA subscribable nodes exposing driver health metrics
 *   invariants:
 *     - Publishes [Diagnostics] folder with Hostname, Connected, Status, and Counters nodes
 *     - Counters subfolder tracks ReadSuccess/Failed/Total, WriteSuccess/Failed/Total,
 *       ReportControlEnabled/Disabled as AtomicLong values updated by a coroutine event manager
 *     - Event manager runs on a dedicated SupervisorJob scope
 *     - SubscriptionModel manages DataItem lifecycle; items transition to UNCERTAIN quality on shutdown
 */
class DiagnosticsAddressSpace(
    private val device: Iec61850Device
) : ManagedAddressSpaceFragmentWithLifecycle(
    device.context.server,
    device
) {
    /**
     * The buffer is unlimited, so send never suspends the caller. Events queue here until the
     * event manager's coroutine receives them.
     */
    private val _diagnosticsChannel = Channel<DiagnosticsEvent>(Channel.UNLIMITED)
    /**
     * Only the send side is exposed, so callers can post events but cannot receive or steal them
     * from the counting loop.
     */
    internal val diagnosticsChannel: SendChannel<DiagnosticsEvent>
        get() = _diagnosticsChannel

    private val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    private val eventManager = DiagnosticsEventManager()
    /**
     * The model is given this fragment, so it samples and updates only the data items handed to it
     * through the onDataItems callbacks below.
     */
    private val subscriptionModel = SubscriptionModel(device.context.server, this)

    init {
        // The nodes must exist before any data item is filtered, because the filter accepts only
        // node ids that the node manager already contains.
        lifecycleManager.addStartupTask {
            addDiagnosticsNodes()
        }

        // Tie the SubscriptionModel's DataItems to this fragment's lifecycle
        lifecycleManager.addLifecycle(object : Lifecycle {
            override fun startup() {
                subscriptionModel.startup()
            }

            override fun shutdown() {
                // The item list is read before the model is shut down. Each item the model held is
                // then marked with the status below once the model stops updating it.
                val dataItems = subscriptionModel.dataItems
                subscriptionModel.shutdown()

                dataItems.forEach {
                    // Uncertain quality
                    it.setQuality(StatusCode(0x40900000L))
                }
            }
        })

        lifecycleManager.addStartupTask {
            // Items created on the device's shared subscription model before this fragment started
            // are replayed here. Only those whose ReadValueId targets a diagnostics node pass the
            // filter.
            val dataItems = device.context.subscriptionModel.getDataItems(device.context.name)
            val willCreate = dataItems.filter { filter.filterOnCreateDataItem(server, it.readValueId) }
            onDataItemsCreated(willCreate)
        }

        // The counting coroutine starts and stops with this fragment, through the manager's
        // startup and shutdown.
        lifecycleManager.addLifecycle(eventManager)
    }

    /**
     * The filter claims a node id only if this fragment's node manager holds it. It is declared
     * after init but is read only inside a startup task, so it is set by the time that task runs.
     */
    private val filter = SimpleAddressSpaceFilter.create(nodeManager::containsNode)

    override fun getFilter(): AddressSpaceFilter = filter

    /**
     * Created, modified and deleted items and monitoring mode changes are all forwarded unchanged
     * to the private SubscriptionModel, which does the sampling.
     */
    override fun onDataItemsCreated(items: List<DataItem>) {
        subscriptionModel.onDataItemsCreated(items)
    }

    override fun onDataItemsModified(items: List<DataItem>) {
        subscriptionModel.onDataItemsModified(items)
    }

    override fun onDataItemsDeleted(items: List<DataItem>) {
        subscriptionModel.onDataItemsDeleted(items)
    }

    override fun onMonitoringModeChanged(items: List<MonitoredItem>) {
        subscriptionModel.onMonitoringModeChanged(items)
    }

    private fun addDiagnosticsNodes() {
        // Folder: [Diagnostics]
        val diagnosticsNode = UaObjectNode.build(nodeContext) { builder ->
            builder.setNodeId(device.context.nodeId("[Diagnostics]"))
            builder.setBrowseName(device.context.qualifiedName("[Diagnostics]"))
            builder.setDisplayName(LocalizedText.english("[Diagnostics]"))
            builder.setTypeDefinition(NodeIds.FolderType)

            // The inverse HasComponent reference to the device's root node id, built from the
            // empty path, places this folder under the device's root node.
            builder.addReference(
                Reference(
                    builder.nodeId,
                    NodeIds.HasComponent,
                    device.context.nodeId("").expanded(),
                    Reference.Direction.INVERSE
                )
            )
            builder.buildAndAdd()
        }

        // Diagnostic: Hostname
        UaVariableNode.build(nodeContext) { builder ->
            builder.setNodeId(device.context.nodeId("[Diagnostics]/Hostname"))
            builder.setBrowseName(device.context.qualifiedName("Hostname"))
            builder.setDisplayName(LocalizedText.english("Hostname"))
            builder.setDataType(NodeIds.String)

            builder.addReference(
                Reference(
                    builder.nodeId,
                    NodeIds.HasComponent,
                    diagnosticsNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            // The value is rebuilt from the device config on every read, so a changed hostname
            // shows up without rebuilding the node.
            builder.addAttributeFilter(AttributeFilters.getValue {
                DataValue(Variant(device.config.connectivity.hostname))
            })
            builder.buildAndAdd()
        }


        // Diagnostic: Connected
        UaVariableNode.build(nodeContext) { builder ->
            builder.setNodeId(device.context.nodeId("[Diagnostics]/Connected"))
            builder.setBrowseName(device.context.qualifiedName("Connected"))
            builder.setDisplayName(LocalizedText.english("Connected"))
            builder.setDataType(NodeIds.Boolean)

            builder.addReference(
                Reference(
                    builder.nodeId,
                    NodeIds.HasComponent,
                    diagnosticsNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            // Each read or sample calls the client, so the value reflects the connection state at
            // that moment.
            builder.addAttributeFilter(AttributeFilters.getValue {
                DataValue(Variant(device.client.IsConnectionAliveAndReady()))
            })
            builder.buildAndAdd()
        }

        // Diagnostic: Status
        UaVariableNode.build(nodeContext) { builder ->
            builder.setNodeId(device.context.nodeId("[Diagnostics]/Status"))
            builder.setBrowseName(device.context.qualifiedName("Status"))
            builder.setDisplayName(LocalizedText.english("Status"))
            builder.setDataType(NodeIds.String)

            builder.addReference(
                Reference(
                    builder.nodeId,
                    NodeIds.HasComponent,
                    diagnosticsNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            // Like the other diagnostics, this reads device.status fresh on each access.
            builder.addAttributeFilter(AttributeFilters.getValue {
                DataValue(Variant(device.status))
            })
            builder.buildAndAdd()
        }

        // Folder: Counters
        addCounterNodes(diagnosticsNode)
    }

    /**
     * Builds the Counters folder under the diagnostics folder, then one Int64 variable per
     * counter, each reading the event manager live.
     */
    private fun addCounterNodes(diagnosticsNode: UaObjectNode) {
        // Folder: Counters
        val countersNode = UaObjectNode.build(nodeContext) { builder ->
            builder.setNodeId(device.context.nodeId("[Diagnostics]/Counters"))
            builder.setBrowseName(device.context.qualifiedName("Counters"))
            builder.setDisplayName(LocalizedText.english("Counters"))
            builder.setTypeDefinition(NodeIds.FolderType)

            builder.addReference(
                Reference(
                    builder.nodeId,
                    NodeIds.HasComponent,
                    diagnosticsNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            builder.buildAndAdd()
        }

        // The name is used as the last path segment and as the browse and display name. For
        // example, "ReadSuccess" gives node id "[Diagnostics]/Counters/ReadSuccess". The data type
        // defaults to Int64, which matches the Long values the getters return.
        fun addCounterVariable(
            name: String,
            dataType: NodeId = NodeIds.Int64,
            getValue: (AttributeFilterContext) -> DataValue
        ) {
            UaVariableNode.build(nodeContext) { builder ->
                builder.setNodeId(device.context.nodeId("[Diagnostics]/Counters/${name}"))
                builder.setBrowseName(device.context.qualifiedName(name))
                builder.setDisplayName(LocalizedText.english(name))
                builder.setDataType(dataType)

                builder.addReference(
                    Reference(
                        builder.nodeId,
                        NodeIds.HasComponent,
                        countersNode.nodeId.expanded(),
                        Reference.Direction.INVERSE
                    )
                )

                builder.addAttributeFilter(AttributeFilters.getValue(getValue))
                builder.buildAndAdd()
            }
        }

        // Counter: Counters.ReadSuccess
        addCounterVariable("ReadSuccess") {
            DataValue(Variant(eventManager.readSuccess))
        }

        // Counter: Counters.ReadFailed
        addCounterVariable("ReadFailed") {
            DataValue(Variant(eventManager.readFailed))
        }

        // Counter: Counters.ReadTotal
        addCounterVariable("ReadTotal") {
            // This is a derived value, with no counter of its own. See readTotal in the event
            // manager.
            DataValue(Variant(eventManager.readTotal))
        }

        // Counter: Counters.WriteSuccess
        addCounterVariable("WriteSuccess") {
            DataValue(Variant(eventManager.writeSuccess))
        }

        // Counter: Counters.WriteFailed
        addCounterVariable("WriteFailed") {
            DataValue(Variant(eventManager.writeFailed))
        }

        // Counter: Counters.WriteTotal
        addCounterVariable("WriteTotal") {
            DataValue(Variant(eventManager.writeTotal))
        }

        // Counter: Counters.ReportControlEnabled
        addCounterVariable("ReportControlEnabled") {
            // These two count events reported by other code. Nothing in this file sends them.
            DataValue(Variant(eventManager.reportControlEnabled))
        }

        // Counter: Counters.ReportControlDisabled
        addCounterVariable("ReportControlDisabled") {
            DataValue(Variant(eventManager.reportControlDisabled))
        }
    }

    /**
     * An inner class, so the counting loop can receive directly from the outer fragment's private
     * channel.
     */
    inner class DiagnosticsEventManager : Lifecycle {
        val counters = DiagnosticCounters()

        // Communication metrics
        val readSuccess: Long
            get() = counters.readSuccess.get()
        val readFailed: Long
            get() = counters.readFailure.get()
        val readTotal: Long
            get() = readSuccess + readFailed

        val writeSuccess: Long
            get() = counters.writeSuccess.get()
        val writeFailed: Long
            get() = counters.writeFailure.get()
        /**
         * Computed the same way as readTotal. For example, 4 successful and 1 failed write give 5.
         */
        val writeTotal: Long
            get() = writeSuccess + writeFailed

        // Report Control metrics
        val reportControlEnabled: Long
            get() = counters.reportControlEnabled.get()
        val reportControlDisabled: Long
            get() = counters.reportControlDisabled.get()

        /**
         * Set only by startup, and shutdown reads it.
         */
        lateinit var job: Job

        override fun startup() {
            // Count each diagnostics event until the channel is closed or the job is cancelled.
            job = CoroutineScope(Dispatchers.IO).launch {
                for (event in _diagnosticsChannel) {
                    // Each event object maps to exactly one counter increment. A new
                    // DiagnosticsEvent subtype needs a branch here to be counted.
                    when (event) {
                        DiagnosticsEvent.ReadSuccess ->
                            counters.readSuccess.incrementAndGet()
                        DiagnosticsEvent.ReadFailure ->
                            counters.readFailure.incrementAndGet()
                        DiagnosticsEvent.WriteSuccess ->
                            counters.writeSuccess.incrementAndGet()
                        DiagnosticsEvent.WriteFailure ->
                            counters.writeFailure.incrementAndGet()
                        DiagnosticsEvent.ReportControlEnabled ->
                            counters.reportControlEnabled.incrementAndGet()
                        DiagnosticsEvent.ReportControlDisabled ->
                            counters.reportControlDisabled.incrementAndGet()
                    }
                }
            }
        }

        override fun shutdown() {
            // Blocks the calling thread until the counting coroutine has finished cancelling.
            // Events still queued in the channel at that point are left uncounted.
            runBlocking {
                job.cancelAndJoin()
            }
        }
    }
}
