/*
 * Publishes a read-only diagnostics subtree for one IEC 61850 device into an OPA UA server address
 * space and serves subscriptions on those nodes. At startup, the init block adds the folder and
 * variable nodes, starts a local SubscriptionModel, replays the device's existing data items that
 * fall inside this fragment, and then starts the event manager. Every variable computes its value
 * on each read through an attribute filter, so nothing is cached in the nodes. Events reach the
 * manager through a buffered channel, and the manager's coroutine runs in a supervisor-backed
 * scope on Dispatchers.Default.
 */
package com.garvozo.ignition.drivers.iec61850.opcua.diagnostics

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

/**
 * Manages the "[Diagnostics]" folder and its contents.
 *
 * @param device the device whose diagnostics are exposed
 */
class DiagnosticsAddressSpace(private val device: Iec61850Device) :
    ManagedAddressSpaceFragmentWithLifecycle(device.context.server, device) {

    /**
     * Buffered channel that producers fill with DiagnosticsEvent values, using the default
     * BUFFERED capacity. Once the buffer is full, send suspends the caller until the consumer
     * catches up.
     */
    internal val _diagnosticsChannel = Channel<DiagnosticsEvent>(Channel.BUFFERED)

    /**
     * Exposes only the send side, so callers holding this property can publish events but cannot
     * receive them.
     */
    internal val diagnosticsChannel: SendChannel<DiagnosticsEvent>
        get() = _diagnosticsChannel

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the scope, so the event
     * manager's job can fail without tearing down coroutineScope.
     */
    private val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    private val eventManager = DiagnosticsEventManager()

    /**
     * Separate from device.context.subscriptionModel; it samples only the nodes of this fragment
     * and is started and stopped through lifecycleManager.
     */
    private val subscriptionModel = SubscriptionModel(device.context.server, this)

    /**
     * The filter accepts a node only if nodeManager already holds it, so requests reach this
     * fragment only after addDiagnosticsNodes has run.
     */
    private val simpleFilter = SimpleAddressSpaceFilter.create(nodeManager::containsNode)

    /**
     * Keeps the counters exposed under "[Diagnostics]/Counters".
     */
    inner class DiagnosticsEventManager : Lifecycle {
        // Backing store read by the getters below; each getter calls get() again, so values are
        // current at the moment of each OPC UA read.
        internal val counters = DiagnosticsAddressSpaceDiagnosticsEventManagerCountersClosure()

        fun getReadSuccess() = counters.readSuccess.get()
        fun getReadFailed() = counters.readFailure.get()

        // Derived rather than stored: with 7 successes and 3 failures, ReadTotal reports 10.
        fun getReadTotal() = getReadSuccess() + getReadFailed()

        fun getWriteSuccess() = counters.writeSuccess.get()
        fun getWriteFailed() = counters.writeFailure.get()

        fun getWriteTotal() = getWriteSuccess() + getWriteFailed()

        fun getReportControlEnabled() = counters.reportControlEnabled.get()
        fun getReportControlDisabled() = counters.reportControlDisabled.get()

        // Null until startup runs; it holds the coroutine launched in coroutineScope.
        internal var job: Job? = null
        override fun startup() {
            job = coroutineScope.launch(
                block = DiagnosticsAddressSpaceDiagnosticsEventManagerStartupClosure(this@DiagnosticsAddressSpace, this)
            )
        }

        // Blocks the calling thread until the shutdown closure finishes, so lifecycle shutdown
        // does not return early.
        override fun shutdown() {
            runBlocking(block = DiagnosticsAddressSpaceDiagnosticsEventManagerShutdownClosure(this))
        }
    }

    init {
        // Registered first because the replay task below filters with simpleFilter, which only
        // matches nodes that this step has already added.
        lifecycleManager.addStartupTask(::addDiagnosticsNodes)


        lifecycleManager.addLifecycle(subscriptionModel)

        // Picks up data items that the device-wide subscription model created before this fragment
        // started; only those whose node this fragment contains are handed to subscriptionModel.
        lifecycleManager.addStartupTask {
            onDataItemsCreated(
                device.context.subscriptionModel.getDataItems(device.context.name)
                    .filter { simpleFilter.filterOnCreateDataItem(server, it.readValueId) }
            )
        }

        // Registered last, so counters start being updated only after the nodes and subscriptions
        // exist.
        lifecycleManager.addLifecycle(eventManager)
    }


    /**
     * Each data-item and monitoring-mode callback forwards the list unchanged to the fragment's
     * own subscriptionModel.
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

    override fun onMonitoringModeChanged(
        items: List<MonitoredItem>
    ) {
        subscriptionModel.onMonitoringModeChanged(items)
    }

    private fun addDiagnosticsNodes() {
        // The folder sits under the device root node, nodeId(""), and parents Hostname, Connected,
        // Status and the Counters folder.
        val diagnosticsNode = UaObjectNode.build(nodeContext) { b ->
            b.setNodeId(device.context.nodeId("[Diagnostics]"))
            b.setBrowseName(device.context.qualifiedName("[Diagnostics]"))
            b.setDisplayName(LocalizedText.english("[Diagnostics]"))
            b.setTypeDefinition(Identifiers.FolderType)

            // An inverse HasComponent reference from the child to the parent makes the parent list
            // this node as a component when browsed.
            b.addReference(
                Reference(
                    b.nodeId,
                    Identifiers.HasComponent,
                    device.context.nodeId("").expanded(),
                    Reference.Direction.INVERSE
                )
            )

            b.buildAndAdd()
        }
        UaVariableNode.build(nodeContext) { b ->
            b.setNodeId(device.context.nodeId("[Diagnostics]/Hostname"))
            b.setBrowseName(device.context.qualifiedName("Hostname"))
            b.setDisplayName(LocalizedText.english("Hostname"))
            b.setDataType(Identifiers.String)
            b.addReference(
                Reference(
                    b.nodeId,
                    Identifiers.HasComponent,
                    diagnosticsNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            // Reads device.settings.hostname on every value read, so a changed setting shows up
            // without rebuilding the node.
            b.addAttributeFilter(
                AttributeFilters.getValue { DataValue(Variant(device.settings.hostname)) }
            )

            b.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) { b ->
            b.setNodeId(device.context.nodeId("[Diagnostics]/Connected"))
            b.setBrowseName(device.context.qualifiedName("Connected"))
            b.setDisplayName(LocalizedText.english("Connected"))
            b.setDataType(Identifiers.Boolean)
            b.addReference(
                Reference(
                    b.nodeId,
                    Identifiers.HasComponent,
                    diagnosticsNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            // Queries the client on each read, so Connected reflects the live connection state
            // rather than a stored flag.
            b.addAttributeFilter(
                AttributeFilters.getValue { DataValue(Variant(device.client.IsConnectionAliveAndReady())) }
            )

            b.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) { b ->
            b.setNodeId(device.context.nodeId("[Diagnostics]/Status"))
            b.setBrowseName(device.context.qualifiedName("Status"))
            b.setDisplayName(LocalizedText.english("Status"))
            b.setDataType(Identifiers.String)
            b.addReference(
                Reference(
                    b.nodeId,
                    Identifiers.HasComponent,
                    diagnosticsNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            // device.status is read on every Value read, so the node always reports its current
            // text.
            b.addAttributeFilter(
                AttributeFilters.getValue { DataValue(Variant(device.status)) }
            )

            b.buildAndAdd()
        }

        // The Counters folder needs diagnosticsNode as its parent, so it is built only after that
        // node exists.
        addCounterNodes(diagnosticsNode)
    }

    private fun addCounterNodes(diagnosticsNode: UaObjectNode) {
        val countersNode = UaObjectNode.build(nodeContext) { b ->
            b.setNodeId(device.context.nodeId("[Diagnostics]/Counters"))
            b.setBrowseName(device.context.qualifiedName("Counters"))
            b.setDisplayName(LocalizedText.english("Counters"))
            b.setTypeDefinition(Identifiers.FolderType)

            b.addReference(
                Reference(
                    b.nodeId,
                    Identifiers.HasComponent,
                    diagnosticsNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            b.buildAndAdd()
        }

        // Local helper that builds one counter node with the NodeId
        // "[Diagnostics]/Counters/<name>". That name also serves as its browse and display name,
        // so each name must be unique within the folder.
        fun addCounterVariable(
            countersNode: UaObjectNode,
            name: String,
            dataType: NodeId = Identifiers.Int64,
            getValue: (AttributeFilterContext) -> DataValue,
        ) {
            UaVariableNode.build(nodeContext) { b ->
                b.setNodeId(device.context.nodeId("[Diagnostics]/Counters/$name"))
                b.setBrowseName(device.context.qualifiedName(name))
                b.setDisplayName(LocalizedText.english(name))
                b.setDataType(dataType)
                b.addReference(
                    Reference(
                        b.nodeId,
                        Identifiers.HasComponent,
                        countersNode.nodeId.expanded(),
                        Reference.Direction.INVERSE
                    )
                )

                // Wires the supplied lambda as the Value getter, so the counter is computed per
                // read instead of stored in the node.
                b.addAttributeFilter(AttributeFilters.getValue(getValue))

                b.buildAndAdd()
            }
        }


        // None of these calls overrides dataType, so every counter node is declared Int64.
        addCounterVariable(countersNode, "ReadSuccess") { DataValue(Variant(eventManager.getReadSuccess())) }
        addCounterVariable(countersNode, "ReadFailed") { DataValue(Variant(eventManager.getReadFailed())) }
        // Like WriteTotal, this node exposes a sum computed in the event manager rather than a
        // counter of its own.
        addCounterVariable(countersNode, "ReadTotal") { DataValue(Variant(eventManager.getReadTotal())) }

        addCounterVariable(countersNode, "WriteSuccess") { DataValue(Variant(eventManager.getWriteSuccess())) }
        addCounterVariable(countersNode, "WriteFailed") { DataValue(Variant(eventManager.getWriteFailed())) }
        addCounterVariable(countersNode, "WriteTotal") { DataValue(Variant(eventManager.getWriteTotal())) }

        addCounterVariable(countersNode, "ReportControlEnabled") {
            DataValue(Variant(eventManager.getReportControlEnabled()))
        }
        addCounterVariable(countersNode, "ReportControlDisabled") {
            DataValue(Variant(eventManager.getReportControlDisabled()))
        }
    }

    /**
     * The server consults this filter to route reads, browses and subscriptions, and only nodes in
     * nodeManager are claimed.
     */
    override fun getFilter(): AddressSpaceFilter = simpleFilter

}
