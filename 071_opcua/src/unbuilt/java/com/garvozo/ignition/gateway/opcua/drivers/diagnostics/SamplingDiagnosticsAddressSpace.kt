/*
 * Builds a diagnostics folder tree under a device node in an OPC UA server and exposes sampling
 * counters, timer rates and throughput as read-only variables whose values are computed on every
 * read through attribute filters. The lifecycle manager runs onStartup to create the fixed nodes
 * and starts the event manager, which launches a consumer coroutine in a supervised scope.
 * onShutdown tears down the group objects, deletes the sampling folder and cancels that scope.
 * addSamplingGroupNodes swaps in per-interval group nodes and timers whenever a new set of
 * sampling groups arrives, and getSamplingMetrics posts a request on the bus and blocks for the
 * reply.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Timer
import com.google.common.base.Suppliers
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingGroup
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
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

/**
 * Builds a diagnostics address space fragment for a given [DeviceContext].
 * It will contain the following child nodes based on a given context:
 *
 * <pre>
 * <device>
 *  [Diagnostics]
 *      Sampling
 *          MonitoredItemCount
 *          Aggregate
 *              ExecutionTimer
 *              RequestCount
 *              IdealThroughput
 *              ActualThroughput
 *          <Interval>
 * </pre>
 */
class SamplingDiagnosticsAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    internal val deviceContext: DeviceContext
) : SampledAddressSpaceFragment(server, composite) {

    /**
     * Routes a node id to this fragment if the node manager holds it, or if its identifier text
     * contains "[Diagnostics]/Sampling". The second case claims ids below the sampling folder that
     * were never added to the node manager; a null identifier falls through to false.
     */
    private val filter = SimpleAddressSpaceFilter.create {
        if (nodeManager.containsNode(it)) {
            true
        } else {
            // also accept nodes below the sampling folder that aren't in the node manager
            it.identifier?.toString()?.contains("[Diagnostics]/Sampling") == true
        }
    }

    // buffer diagnostics messages
    internal val diagnosticsChannel: Channel<SamplingDiagnosticsEvent> = Channel(Channel.BUFFERED)

    // bus for sending diagnostics events
    val diagnosticsBus: SamplingDiagnosticsBus by lazy {
        // Created on first access, for example the first getSamplingMetrics call, and bound to
        // this fragment so events it sends reach diagnosticsChannel's consumer.
        ChannelSamplingDiagnosticsBus(this)
    }

    // create sampling event manager
    private val eventManager = SamplingEventManager()

    /**
     * A supervisor job keeps one failing child coroutine from cancelling its siblings or the
     * scope; onShutdown cancels and joins it.
     */
    private val supervisor = SupervisorJob()

    /**
     * Every coroutine launched here runs on OpcUa.DISPATCHER and ends when the supervisor is
     * cancelled.
     */
    private val coroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

    /**
     * Synchronized for single add and clear calls, because group nodes are replaced in
     * addSamplingGroupNodes while the IdealThroughput filter reads this list on read requests.
     */
    internal val samplingGroupObjects = Collections.synchronizedList(ArrayList<SamplingGroupObject>())

    /**
     * Assigned only in onStartup; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var diagnosticsFolder: UaFolderNode

    /**
     * Assigned in onStartup and used as the parent of each group node and by onShutdown, so
     * addSamplingGroupNodes must not run before startup.
     */
    private lateinit var samplingFolder: UaFolderNode

    /**
     * Registers startup and shutdown work and ties the event manager's startup and shutdown to
     * this fragment's lifecycle.
     */
    init {
        lifecycleManager.addStartupTask(::onStartup)
        lifecycleManager.addShutdownTask(::onShutdown)
        lifecycleManager.addLifecycle(eventManager)
    }

    private fun onStartup() {
        // [Diagnostics]
        diagnosticsFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]"),
            deviceContext.qualifiedName("[Diagnostics]"),
            LocalizedText("[Diagnostics]")
        )
        // inverse refs link from this node to its parent
        diagnosticsFolder.addReference(
            Reference(
                diagnosticsFolder.nodeId,
                Identifiers.Organizes,
                deviceContext.deviceNodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        // Added only after its inverse Organizes reference exists, so browsing from the device
        // node finds it.
        nodeManager.addNode(diagnosticsFolder)

        // [Diagnostics]/Sampling
        samplingFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]/Sampling"),
            deviceContext.qualifiedName("Sampling"),
            LocalizedText("Sampling")
        )
        // Points the Sampling folder back to [Diagnostics] through an inverse Organizes reference,
        // which builds the second level of the tree.
        samplingFolder.addReference(
            Reference(
                samplingFolder.nodeId,
                Identifiers.Organizes,
                diagnosticsFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        nodeManager.addNode(samplingFolder)

        // total number of data items monitored for this device
        val monitoredItemCount = UaVariableNode.UaVariableNodeBuilder(nodeContext).run {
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
            build()
        }
        // the count is evaluated at most once per second
        val memoizedGetter = Suppliers.memoizeWithExpiration(
            {
                // The size of the device's data item collection, converted to UInt32 to match the
                // node's declared data type.
                val value = Unsigned.uint(deviceContext.subscriptionModel.getDataItems(deviceContext.name).size)
                Variant(value)
            },
            1L,
            TimeUnit.SECONDS
        )
        // Value reads go through this filter instead of a stored value, so a client sees a count
        // at most one second old.
        monitoredItemCount.filterChain.addLast(AttributeFilters.getValue { DataValue(memoizedGetter.get()) })
        nodeManager.addNode(monitoredItemCount)

        // [Diagnostics]/Sampling/Aggregate
        val aggregateFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate"),
            deviceContext.qualifiedName("Aggregate"),
            LocalizedText("Aggregate")
        )
        aggregateFolder.addReference(
            Reference(
                aggregateFolder.nodeId,
                Identifiers.Organizes,
                samplingFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        nodeManager.addNode(aggregateFolder)

        // [Diagnostics]/Sampling/Aggregate/ExecutionTimer
        val aggregateExecutionTimerObject = TimerObject(
            deviceContext,
            nodeContext,
            eventManager.aggregateExecutionTimer,
            "ExecutionTimer",
            deviceContext.nodeId("[Diagnostics]/Sampling/Aggregate/ExecutionTimer")
        )
        // The timer node is linked under Aggregate before startup() so the reference is in place
        // when the object starts.
        aggregateExecutionTimerObject.node.addReference(
            Reference(
                aggregateExecutionTimerObject.node.nodeId,
                Identifiers.Organizes,
                aggregateFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        aggregateExecutionTimerObject.startup()

        // [Diagnostics]/Sampling/Aggregate/RequestCount
        val aggregateRequestCount = UaVariableNode.UaVariableNodeBuilder(nodeContext).run {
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
            build()
        }
        aggregateRequestCount.filterChain.addLast(
            AttributeFilters.getValue {
                // Reads the atomic counter at the moment of the request, converted to UInt32 to
                // match the declared data type.
                DataValue(Variant(Unsigned.uint(eventManager.aggregateRequestCount.get())))
            }
        )
        nodeManager.addNode(aggregateRequestCount)

        // [Diagnostics]/Sampling/Aggregate/IdealThroughput
        val aggregateIdealThroughput = UaVariableNode.UaVariableNodeBuilder(nodeContext).run {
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
            build()
        }
        aggregateIdealThroughput.filterChain.addLast(
            AttributeFilters.getValue {
                // sum all ideal throughput from every sampling group
                val idealThroughput = samplingGroupObjects.fold(0.0) { acc, samplingGroup ->
                    acc + samplingGroup.idealThroughput
                }
                DataValue(Variant(idealThroughput))
            }
        )
        nodeManager.addNode(aggregateIdealThroughput)

        // [Diagnostics]/Sampling/Aggregate/ActualThroughput
        // one minute rate of the aggregate execution timer
        val aggregateActualThroughput = UaVariableNode.UaVariableNodeBuilder(nodeContext).run {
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
            build()
        }
        aggregateActualThroughput.filterChain.addLast(
            AttributeFilters.getValue {
                // Reported straight from the aggregate execution timer's oneMinuteRate property on
                // each read.
                DataValue(Variant(eventManager.aggregateExecutionTimer.oneMinuteRate))
            }
        )
        nodeManager.addNode(aggregateActualThroughput)
    }

    private fun onShutdown() {
        // Group objects shut down first, then the sampling folder is deleted, and cancelAndJoin
        // suspends until the supervised coroutines finish, so they have ended when this returns.
        runBlocking {
            samplingGroupObjects.forEach(SamplingGroupObject::shutdown)
            samplingFolder.delete()
            supervisor.cancelAndJoin()
        }
    }

    /**
     * The server uses this filter to decide which requests this fragment handles.
     */
    override fun getFilter(): AddressSpaceFilter = filter

    /**
     * Widened to public so that code outside the subclass hierarchy can reach the node manager.
     */
    public override fun getNodeManager(): UaNodeManager = super.getNodeManager()

    /**
     * Replaces, rather than merges, the group nodes: the old objects are shut down and new ones
     * built from the given set, one per sampling group.
     */
    internal fun addSamplingGroupNodes(samplingGroups: Set<SamplingGroup>) {
        // shutdown the previous SamplingGroupObjects and clear the list
        samplingGroupObjects.forEach(SamplingGroupObject::shutdown)
        // Cleared after shutdown so that IdealThroughput stops summing the old groups.
        samplingGroupObjects.clear()

        // timers are keyed by sampling interval and are recreated for the new groups
        eventManager.queueTimers.clear()
        // Timers from the previous set are dropped, so the new groups start with fresh statistics.
        eventManager.executionTimers.clear()

        // add the new sampling group nodes
        samplingGroups.forEach { samplingInterval ->
            val queueTimer = eventManager.queueTimers.computeIfAbsent(
                samplingInterval.samplingInterval,
                SamplingGroupQueueTimerFactory
            )
            val executionTimer = eventManager.executionTimers.computeIfAbsent(
                samplingInterval.samplingInterval,
                SamplingGroupExecutionTimerFactory
            )
            val samplingGroupObject = SamplingGroupObject(
                deviceContext,
                nodeContext,
                samplingInterval,
                queueTimer,
                executionTimer
            )
            // Group nodes are linked to the Sampling folder with HasComponent, while the fixed
            // nodes use Organizes.
            samplingGroupObject.node.addReference(
                Reference(
                    samplingGroupObject.node.nodeId,
                    Identifiers.HasComponent,
                    samplingFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            // Each object is started before being added to the list, so the IdealThroughput sum
            // only sees started objects.
            samplingGroupObject.startup()
            samplingGroupObjects.add(samplingGroupObject)
        }
    }

    /**
     * Blocks the calling thread until the AwaitSamplingMetrics block completes.
     */
    fun getSamplingMetrics(): SamplingMetrics {
        val message = SamplingDiagnosticsEvent.GetSamplingMetrics()
        // Sent before awaiting, so the consumer can act on the request while this call waits.
        diagnosticsBus.send(message)
        return runBlocking(block = AwaitSamplingMetrics(message))
    }

    /**
     * Class containing timers and co-routine launching logic.
     */
    inner class SamplingEventManager : Lifecycle {
        /**
         * Aggregate timers and counter live for the whole fragment; addSamplingGroupNodes clears
         * only the per-interval maps.
         */
        val aggregateQueueTimer = ResettableTimer()
        val aggregateExecutionTimer = ResettableTimer()
        val aggregateRequestCount = AtomicLong(0L)
        /**
         * Per-interval timers keyed by sampling interval, filled in addSamplingGroupNodes.
         */
        val queueTimers = ConcurrentHashMap<Long, Timer>()
        val executionTimers = ConcurrentHashMap<Long, Timer>()
        /**
         * Set in startup and used by CancelSamplingEventConsumer on shutdown; shutdown before
         * startup would find it uninitialized.
         */
        internal lateinit var job: Job

        override fun startup() {
            // Launches the consumer in the supervised scope, passing both the fragment and this
            // manager so it can read the channel and update the timers.
            job = coroutineScope.launch(
                block = SamplingEventConsumer(
                    this@SamplingDiagnosticsAddressSpace,
                    this
                )
            )
        }

        override fun shutdown() {
            // Blocks until the consumer has been cancelled.
            runBlocking(block = CancelSamplingEventConsumer(this))
        }
    }
}
