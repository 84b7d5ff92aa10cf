/*
 * Publishes a per-device diagnostics subtree: a "[Diagnostics]" folder, a "Sampling" folder with a
 * monitored item count, and an "Aggregate" folder with an execution timer, request count and two
 * throughput values. Every variable value is computed when a client reads it, through a value
 * attribute filter on the node. Those filters pull from the inner event manager's timers and
 * counter and from the list of sampling group objects, which addSamplingGroupNodes rebuilds.
 * Events go through a buffered channel behind a lazily created bus. The event manager's startup
 * launches a consumer coroutine on a supervisor scope, and shutdown stops that coroutine and the
 * scope.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Timer
import com.google.common.base.Suppliers
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingGroup
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.UaNodeManager
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

class SamplingDiagnosticsAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    internal val deviceContext: DeviceContext,
) : SampledAddressSpaceFragment(server, composite) {

    // Accepts nodes already registered here or any id under the sampling diagnostics path.
    private val filter: SimpleAddressSpaceFilter = SimpleAddressSpaceFilter.create { nodeId ->
        nodeManager.containsNode(nodeId) ||
            nodeId.identifier?.toString()?.contains("[Diagnostics]/Sampling") == true
    }

    /**
     * Channel.BUFFERED gives the channel's default buffer capacity, so a sender suspends only once
     * that many events are waiting.
     */
    internal val diagnosticsChannel = Channel<SamplingDiagnosticsEvent>(Channel.BUFFERED)
    /**
     * Built on first access, for example the first getSamplingMetrics call, and receives this
     * address space. Kotlin's default lazy is synchronized, so only one bus instance is ever
     * created.
     */
    val diagnosticsBus: SamplingDiagnosticsBus by lazy { ChannelSamplingDiagnosticsBus(this) }
    private val eventManager = SamplingEventManager()

    /**
     * A SupervisorJob keeps a failing child coroutine from cancelling its siblings or the scope.
     * onShutdown cancels it to end every coroutine launched in coroutineScope.
     */
    private val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    /**
     * Individual add and clear calls are synchronized. addSamplingGroupNodes replaces the contents
     * as a whole, and the IdealThroughput value filter reads them.
     */
    internal val samplingGroupObjects: MutableList<SamplingGroupObject> = Collections.synchronizedList(mutableListOf())

    /**
     * Both folders are assigned only in onStartup. Calling addSamplingGroupNodes or onShutdown
     * before startup throws UninitializedPropertyAccessException.
     */
    private lateinit var diagnosticsFolder: UaFolderNode
    private lateinit var samplingFolder: UaFolderNode

    /**
     * Adding eventManager as a lifecycle makes its startup and shutdown run with this fragment's
     * lifecycle, next to the two tasks registered here.
     */
    init {
        lifecycleManager.apply {
            addStartupTask { onStartup() }
            addShutdownTask { onShutdown() }
            addLifecycle(eventManager)
        }
    }

    private fun onStartup() {
        diagnosticsFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]"),
            deviceContext.qualifiedName("[Diagnostics]"),
            LocalizedText("[Diagnostics]")
        ).apply {
            // An INVERSE Organizes reference from this folder means the device node organizes it,
            // so the folder appears under the device when browsing.
            addReference(
                Reference(
                    nodeId,
                    Identifiers.Organizes,
                    deviceContext.deviceNodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            nodeManager.addNode(this)
        }

        samplingFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]/Sampling"),
            deviceContext.qualifiedName("Sampling"),
            LocalizedText("Sampling")
        ).apply {
            // This links Sampling under [Diagnostics]. diagnosticsFolder must already be assigned
            // at this point, which the order inside onStartup guarantees.
            addReference(
                Reference(
                    nodeId,
                    Identifiers.Organizes,
                    diagnosticsFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            nodeManager.addNode(this)
        }

        UaVariableNode.UaVariableNodeBuilder(nodeContext).apply {
            val nodeId = deviceContext.nodeId("[Diagnostics]/Sampling/MonitoredItemCount")
            setNodeId(nodeId)
            setBrowseName(deviceContext.qualifiedName("MonitoredItemCount"))
            setDisplayName(LocalizedText.english("MonitoredItemCount"))
            setDataType(Identifiers.UInt32)
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)
            addReference(
                Reference(
                    nodeId,
                    Identifiers.Organizes,
                    samplingFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
        }.build().apply {
            // The count is cached for one second. For example, ten reads within 500 ms call
            // getDataItems once, so the value can lag real changes by up to a second.
            val supplier = Suppliers.memoizeWithExpiration({
                val count = deviceContext.subscriptionModel.getDataItems(deviceContext.getName()).size
                val value = Variant(Unsigned.uint(count))
                value
            }, 1, TimeUnit.SECONDS)
            // The getValue filter answers every Value read with the supplier's result instead of a
            // stored value.
            filterChain.addLast(
                AttributeFilters.getValue {
                    DataValue(supplier.get())
                }
            )
            nodeManager.addNode(this)
        }

        val aggregateFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate"),
            deviceContext.qualifiedName("Aggregate"),
            LocalizedText("Aggregate")
        ).apply {
            addReference(
                Reference(
                    nodeId,
                    Identifiers.Organizes,
                    samplingFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            nodeManager.addNode(this)
        }

        // Exposes the same aggregateExecutionTimer that ActualThroughput reads below. The
        // reference is added before startup().
        TimerObject(
            deviceContext,
            nodeContext,
            eventManager.aggregateExecutionTimer,
            "ExecutionTimer",
            deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate/ExecutionTimer")
        ).apply {
            node.addReference(
                Reference(
                    node.nodeId,
                    Identifiers.Organizes,
                    aggregateFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            startup()
        }

        UaVariableNode.UaVariableNodeBuilder(nodeContext).apply {
            val nodeId = deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate/RequestCount")
            setNodeId(nodeId)
            setBrowseName(deviceContext.qualifiedName("RequestCount"))
            setDisplayName(LocalizedText.english("RequestCount"))
            setDataType(Identifiers.UInt32)
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)
            addReference(
                Reference(
                    nodeId,
                    Identifiers.Organizes,
                    aggregateFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
        }.build().apply {
            filterChain.addLast(
                AttributeFilters.getValue {
                    // Reads the counter at request time, so each read shows the current total.
                    DataValue(Variant(Unsigned.uint(eventManager.aggregateRequestCount.get())))
                }
            )
            nodeManager.addNode(this)
        }

        UaVariableNode.UaVariableNodeBuilder(nodeContext).apply {
            val nodeId = deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate/IdealThroughput")
            setNodeId(nodeId)
            setBrowseName(deviceContext.qualifiedName("IdealThroughput"))
            setDisplayName(LocalizedText.english("IdealThroughput"))
            setDataType(Identifiers.Double)
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)
            addReference(
                Reference(
                    nodeId,
                    Identifiers.Organizes,
                    aggregateFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
        }.build().apply {
            filterChain.addLast(
                AttributeFilters.getValue {
                    // Sums idealThroughput over the current group objects. An empty list, such as
                    // before addSamplingGroupNodes runs, yields 0.0.
                    DataValue(Variant(samplingGroupObjects.sumOf { it.idealThroughput }))
                }
            )
            nodeManager.addNode(this)
        }

        UaVariableNode.UaVariableNodeBuilder(nodeContext).apply {
            val nodeId = deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate/ActualThroughput")
            setNodeId(nodeId)
            setBrowseName(deviceContext.qualifiedName("ActualThroughput"))
            setDisplayName(LocalizedText.english("ActualThroughput"))
            setDataType(Identifiers.Double)
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)
            addReference(
                Reference(
                    nodeId,
                    Identifiers.Organizes,
                    aggregateFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
        }.build().apply {
            filterChain.addLast(
                AttributeFilters.getValue {
                    // Uses the oneMinuteRate of aggregateExecutionTimer, the timer also exposed
                    // through the ExecutionTimer node.
                    DataValue(Variant(eventManager.aggregateExecutionTimer.oneMinuteRate))
                }
            )
            nodeManager.addNode(this)
        }
    }

    /**
     * runBlocking is needed because cancelAndJoin suspends. The group objects are shut down first,
     * then the Sampling subtree is deleted. The call returns only after every coroutine in the
     * scope has finished.
     */
    private fun onShutdown() {
        runBlocking {
            samplingGroupObjects.forEach { it.shutdown() }
            samplingFolder.delete()
            supervisor.cancelAndJoin()
        }
    }

    override fun getFilter(): AddressSpaceFilter = filter

    /**
     * Replaces the whole set of groups: old objects are shut down and dropped, and both timer maps
     * are emptied, so intervals no longer present lose their timers. Fresh timers are created
     * afterwards for the new set.
     */
    internal fun addSamplingGroupNodes(samplingGroups: Set<SamplingGroup>) {
        samplingGroupObjects.forEach { it.shutdown() }
        samplingGroupObjects.clear()
        eventManager.queueTimers.clear()
        eventManager.executionTimers.clear()
        // The lambda parameter is a SamplingGroup despite its name. Timers are keyed by its
        // samplingInterval, so two groups with the same interval, say 1000 and 1000, share one
        // queue timer and one execution timer.
        samplingGroups.forEach { samplingInterval ->
            val queueTimer = eventManager.queueTimers.computeIfAbsent(samplingInterval.samplingInterval) { Timer() }
            val executionTimer =
                eventManager.executionTimers.computeIfAbsent(samplingInterval.samplingInterval) { Timer() }
            SamplingGroupObject(deviceContext, nodeContext, samplingInterval, queueTimer, executionTimer).apply {
                // HasComponent in the inverse direction makes each group a component of the
                // Sampling folder.
                node.addReference(
                    Reference(
                        node.nodeId,
                        Identifiers.HasComponent,
                        samplingFolder.nodeId.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
                // startup runs before the object is added, so the list only ever holds started
                // objects.
                startup()
                samplingGroupObjects.add(this)
            }
        }
    }

    override fun getNodeManager(): UaNodeManager = super.getNodeManager()

    /**
     * Blocks the calling thread until AwaitSamplingMetrics completes for this event, and returns
     * the SamplingMetrics it produces.
     */
    fun getSamplingMetrics(): SamplingMetrics {
        val event = SamplingDiagnosticsEvent.GetSamplingMetrics()
        diagnosticsBus.send(event)
        return runBlocking(block = AwaitSamplingMetrics(event))
    }

    /**
     * Declared inner so it can launch on the outer coroutineScope and hand both objects to the
     * consumer. It holds the aggregate metrics plus the per-interval timer maps that
     * addSamplingGroupNodes fills.
     */
    inner class SamplingEventManager : Lifecycle {
        val aggregateQueueTimer = ResettableTimer()
        val aggregateExecutionTimer = ResettableTimer()
        val aggregateRequestCount = AtomicLong(0L)
        val queueTimers = ConcurrentHashMap<Long, Timer>()
        val executionTimers = ConcurrentHashMap<Long, Timer>()
        /**
         * Assigned in startup, so it is only available after startup has run.
         */
        internal lateinit var job: Job

        override fun startup() {
            job = coroutineScope.launch(
                block = SamplingEventConsumer(
                    this@SamplingDiagnosticsAddressSpace,
                    this@SamplingEventManager
                )
            )
        }

        /**
         * Blocks the caller until CancelSamplingEventConsumer finishes with this manager.
         */
        override fun shutdown() {
            runBlocking(block = CancelSamplingEventConsumer(this@SamplingEventManager))
        }
    }
}
