/*
 * Publishes a device's sampling diagnostics as OPC UA nodes under a "[Diagnostics]/Sampling"
 * folder and supplies their values from timers and counters kept in memory. At startup it builds
 * the folder tree and read-only variables whose values are computed on every read by attribute
 * filters, so no value is ever written into the nodes. addSamplingGroupNodes swaps in one
 * SamplingGroupObject per sampling group, and it needs the startup folders to exist first.
 * SamplingEventManager owns the timers and launches SamplingEventConsumer in a supervised scope.
 * getSamplingMetrics sends a request over the bus and blocks for the reply, and shutdown stops the
 * groups, deletes the folder and cancels the scope.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Timer
import com.google.common.base.Suppliers
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.UaNodeManager
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode.UaVariableNodeBuilder
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

open class SamplingDiagnosticsAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    internal val deviceContext: DeviceContext
): SampledAddressSpaceFragment(server, composite)
{
    /**
     * Claims node IDs already held by the node manager and also any whose identifier text contains
     * "[Diagnostics]/Sampling", so sampling nodes are routed here even before they are added; a
     * null identifier gives false through the safe calls.
     */
    private val filter: SimpleAddressSpaceFilter = SimpleAddressSpaceFilter.create { nodeId ->
        nodeManager.containsNode(nodeId) || nodeId.identifier?.toString()?.contains("[Diagnostics]/Sampling") == true
    }

    /**
     * BUFFERED gives the channel the coroutine library's default buffer size, and a sender
     * suspends once that buffer is full.
     */
    internal val diagnosticsChannel = Channel<SamplingDiagnosticsEvent>(Channel.BUFFERED)
    /**
     * Lazy because the bus takes this instance, so it is built on first use rather than during
     * construction.
     */
    val diagnosticsBus: SamplingDiagnosticsBus by lazy { ChannelSamplingDiagnosticsBus(this) }
    private val eventManager = SamplingEventManager()
    private val supervisor = SupervisorJob()
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the rest; onShutdown
     * cancels this supervisor to stop everything launched here.
     */
    private val coroutineScope = CoroutineScope(supervisor + OpcUa.SHARED_DISPATCHER)

    /**
     * Synchronized because value filters read it on server threads while addSamplingGroupNodes
     * clears and refills it.
     */
    internal val samplingGroupObjects = Collections.synchronizedList(mutableListOf<SamplingGroupObject>())

    /**
     * Tasks are only registered here; the folder properties below are lateinit and are assigned
     * when onStartup runs.
     */
    init {
        lifecycleManager.addStartupTask { onStartup() }
        lifecycleManager.addShutdownTask { onShutdown() }
        lifecycleManager.addLifecycle(eventManager)
    }

    private lateinit var diagnosticsFolder: UaFolderNode
    private lateinit var samplingFolder: UaFolderNode

    private fun onStartup()
    {
        // The path strings passed to deviceContext.nodeId are the same text the filter matches, so
        // these IDs stay routed to this address space.
        diagnosticsFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]"),
            deviceContext.qualifiedName("[Diagnostics]"),
            LocalizedText("[Diagnostics]")
        )
        // The inverse Organizes reference places this folder under the device node in the browse
        // tree; each node below is linked to its parent the same way.
        diagnosticsFolder.addReference(
            Reference(
                diagnosticsFolder.nodeId,
                NodeIds.Organizes,
                deviceContext.deviceNodeId.expanded(),
                Reference.Direction.INVERSE,
            )
        )
        nodeManager.addNode(diagnosticsFolder)

        samplingFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]/Sampling"),
            deviceContext.qualifiedName("Sampling"),
            LocalizedText("Sampling")
        )
        samplingFolder.addReference(
            Reference(
                samplingFolder.nodeId,
                NodeIds.Organizes,
                diagnosticsFolder.nodeId.expanded(),
                Reference.Direction.INVERSE,
            )
        )
        nodeManager.addNode(samplingFolder)

        // Add a variable node that reads the current number of monitored items.
        val monitoredItemCountNode = UaVariableNodeBuilder(nodeContext).run {
            val monitoredItemCountNodeId = deviceContext.nodeId("[Diagnostics]/Sampling/MonitoredItemCount")
            setNodeId(monitoredItemCountNodeId)
            setBrowseName(deviceContext.qualifiedName("MonitoredItemCount"))
            setDisplayName(LocalizedText.english("MonitoredItemCount"))
            setDataType(NodeIds.UInt32)
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)

            addReference(
                Reference(
                    monitoredItemCountNodeId,
                    NodeIds.Organizes,
                    samplingFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE,
                )
            )

            build()
        }

        // Caches the count for one second, so 50 reads within that second cost a single
        // getDataItems call and may show a value up to a second old.
        val monitoredItemCountValueSupplier = Suppliers.memoizeWithExpiration(
            {
                val itemCount = deviceContext.subscriptionModel
                    .getDataItems(deviceContext.name)
                    .size
                val itemCountVariant = Variant(Unsigned.uint(itemCount))
                itemCountVariant
            },
            1,
            TimeUnit.SECONDS
        )

        // The getValue filter replaces the Value attribute on every read with the cached count.
        monitoredItemCountNode.filterChain.addLast(
            AttributeFilters.getValue {
                DataValue(monitoredItemCountValueSupplier.get())
            }
        )
        nodeManager.addNode(monitoredItemCountNode)

        // Add a folder to hold aggregate diagnostics.
        val aggregateFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate"),
            deviceContext.qualifiedName("Aggregate"),
            LocalizedText("Aggregate")
        )

        aggregateFolder.addReference(
            Reference(
                aggregateFolder.nodeId,
                NodeIds.Organizes,
                samplingFolder.nodeId.expanded(),
                Reference.Direction.INVERSE,
            )
        )
        nodeManager.addNode(aggregateFolder)

        // Add the aggregate execution timer node.
        val aggregateExecutionTimerNode = TimerObject(
            deviceContext,
            nodeContext,
            eventManager.aggregateExecutionTimer,
            "ExecutionTimer",
            deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate/ExecutionTimer")
        ).apply {
            node.addReference(
                Reference(
                    node.nodeId,
                    NodeIds.Organizes,
                    aggregateFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE,
                )
            )
            startup()
        }

        // Add a variable node for the aggregate request count.
        val aggregateRequestCountNode = UaVariableNodeBuilder(nodeContext).run {
            val requestCountNodeId = deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate/RequestCount")
            setNodeId(requestCountNodeId)
            setBrowseName(deviceContext.qualifiedName("RequestCount"))
            setDisplayName(LocalizedText.english("RequestCount"))
            setDataType(NodeIds.UInt32)
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)

            addReference(
                Reference(
                    requestCountNodeId,
                    NodeIds.Organizes,
                    aggregateFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE,
                )
            )

            build()
        }

        // Reads the atomic counter on each request with no caching, unlike the item count above.
        aggregateRequestCountNode.filterChain.addLast(
            AttributeFilters.getValue {
                DataValue(Variant(Unsigned.uint(eventManager.aggregateRequestCount.get())))
            }
        )
        nodeManager.addNode(aggregateRequestCountNode)

        // Add a variable node for the aggregate ideal throughput.
        val aggregateIdealThroughputNode = UaVariableNodeBuilder(nodeContext).run {
            val idealThroughputNodeId = deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate/IdealThroughput")
            setNodeId(idealThroughputNodeId)
            setBrowseName(deviceContext.qualifiedName("IdealThroughput"))
            setDisplayName(LocalizedText.english("IdealThroughput"))
            setDataType(NodeIds.Double)
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)

            addReference(
                Reference(
                    idealThroughputNodeId,
                    NodeIds.Organizes,
                    aggregateFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE,
                )
            )

            build()
        }

        aggregateIdealThroughputNode.filterChain.addLast(
            AttributeFilters.getValue {
                // Sums idealThroughput over the group objects present at read time; with no groups
                // the sum is 0.0.
                DataValue(Variant(samplingGroupObjects.sumOf { samplingGroupObject ->
                    samplingGroupObject.idealThroughput
                }))
            }
        )
        nodeManager.addNode(aggregateIdealThroughputNode)

        // Add a variable node for the aggregate actual throughput.
        val aggregateActualThroughputNode = UaVariableNodeBuilder(nodeContext).run {
            val actualThroughputNodeId = deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate/ActualThroughput")
            setNodeId(actualThroughputNodeId)
            setBrowseName(deviceContext.qualifiedName("ActualThroughput"))
            setDisplayName(LocalizedText.english("ActualThroughput"))
            setDataType(NodeIds.Double)
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)

            addReference(
                Reference(
                    actualThroughputNodeId,
                    NodeIds.Organizes,
                    aggregateFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE,
                )
            )

            build()
        }

        aggregateActualThroughputNode.filterChain.addLast(
            AttributeFilters.getValue {
                // Reports the execution timer's one-minute rate, the measured counterpart to the
                // summed ideal figure above.
                DataValue(Variant(eventManager.aggregateExecutionTimer.oneMinuteRate))
            }
        )
        nodeManager.addNode(aggregateActualThroughputNode)
    }

    private fun onShutdown()
    {
        // runBlocking bridges this synchronous shutdown task to the suspending cancelAndJoin.
        // Groups are stopped before their parent folder is deleted, and the scope is cancelled
        // last and awaited so no coroutine outlives the shutdown.
        runBlocking {
            samplingGroupObjects.forEach(SamplingGroupObject::shutdown)
            samplingFolder.delete()
            supervisor.cancelAndJoin()
        }
    }

    override fun getFilter(): AddressSpaceFilter = filter

    /**
     * Replaces the whole set rather than merging it: old group objects are shut down and both
     * timer maps are emptied, so timers for intervals no longer in use are dropped. samplingFolder
     * must already be set, so this runs only after startup.
     */
    internal fun addSamplingGroupNodes(samplingGroups: Set<SamplingGroup>)
    {
        samplingGroupObjects.forEach(SamplingGroupObject::shutdown)
        samplingGroupObjects.clear()

        eventManager.queueTimers.clear()
        eventManager.executionTimers.clear()

        // computeIfAbsent keys timers by sampling interval, so groups at 1000, 1000 and 5000 ms
        // create two queue timers and two execution timers, and the two 1000 ms groups share
        // theirs.
        samplingGroups.forEach { samplingGroup ->
            val queueTimer = eventManager.queueTimers.computeIfAbsent(
                samplingGroup.samplingInterval,
                SamplingGroupQueueTimerFactory
            )
            val executionTimer = eventManager.executionTimers.computeIfAbsent(
                samplingGroup.samplingInterval,
                SamplingGroupExecutionTimerFactory
            )

            SamplingGroupObject(deviceContext, nodeContext, samplingGroup, queueTimer, executionTimer).run {
                // Group nodes hang off the sampling folder through HasComponent rather than the
                // Organizes used for the folders.
                node.addReference(
                    Reference(
                        node.nodeId,
                        NodeIds.HasComponent,
                        samplingFolder.nodeId.expanded(),
                        Reference.Direction.INVERSE,
                    )
                )
                startup()
                // Added only after startup, so the ideal throughput sum never includes a group
                // that has not started.
                samplingGroupObjects.add(this)
            }
        }
    }

    // Public accessor for the node manager.
    public override fun getNodeManager(): UaNodeManager {
        // Widens the inherited accessor to public and adds no behaviour of its own.
        return super.getNodeManager()
    }

    fun getSamplingMetrics(): SamplingMetrics {
        // Send a GetSamplingMetrics event, then block until the metrics are returned.
        val samplingMetricsMessage = SamplingDiagnosticsEvent.GetSamplingMetrics()
        diagnosticsBus.send(samplingMetricsMessage)
        // The same message instance goes to AwaitSamplingMetrics, which ties the blocking wait to
        // this request; the calling thread is held until that block returns.
        return runBlocking(block = AwaitSamplingMetrics(samplingMetricsMessage))
    }

    // Holds the sampling timers and controls the coroutine launched at startup.
    inner class SamplingEventManager : Lifecycle {
        /**
         * Both aggregate timers are created once per manager and are not cleared by
         * addSamplingGroupNodes, unlike the per-interval maps.
         */
        val aggregateQueueTimer = ResettableTimer()
        val aggregateExecutionTimer = ResettableTimer()
        val aggregateRequestCount = AtomicLong(0)
        /**
         * Maps a sampling interval to its timer; addSamplingGroupNodes empties and refills both
         * maps, and concurrent maps let other threads read them in the meantime.
         */
        val queueTimers = ConcurrentHashMap<Long, Timer>()
        val executionTimers = ConcurrentHashMap<Long, Timer>()
        /**
         * Holds the consumer coroutine launched by startup; it stays null until startup runs.
         */
        internal var job: Job? = null

        override fun startup() {
            // Launched in coroutineScope as a child of the supervisor, so cancelling the
            // supervisor in onShutdown also ends this job.
            job = coroutineScope.launch(
                block = SamplingEventConsumer(
                    this@SamplingDiagnosticsAddressSpace,
                    this
                )
            )

        }

        override fun shutdown() {
            // Lifecycle.shutdown is not a suspending function, so runBlocking is needed to run the
            // cancellation block to completion.
            runBlocking(block = CancelSamplingEventConsumer(this))

        }

    }


}
