/*
 * Exposes a DNP3 device's points as OPC UA variable nodes under a device folder and a "Points"
 * folder, and drives data acquisition for those points. The startup tasks in init build the two
 * folders. A set of lifecycles then registers polls, association callbacks and a client state
 * listener with the device or its channel, and removes them again on shutdown. Subscribed data
 * items go to an ObservedNode when their sampling interval is 0 and to a SampledNode otherwise;
 * both kinds are tracked in concurrent maps, and pointLock's read side guards their creation.
 * Writes run on a supervised coroutine scope while the calling thread blocks for the results, and
 * the shutdown tasks stop every item handler and then cancel the supervisor.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.AssociationInformationAdapter
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.PointType
import com.garvozo.ignition.drivers.dnp3.v2.toJoou
import com.garvozo.ignition.gateway.opcua.drivers.ObservedNode
import com.garvozo.ignition.gateway.opcua.drivers.SampledNode
import io.stepfunc.dnp3.ClientState
import io.stepfunc.dnp3.ClientStateListener
import io.stepfunc.dnp3.FunctionCode
import io.stepfunc.dnp3.PollId
import io.stepfunc.dnp3.Request
import io.stepfunc.dnp3.TaskError
import io.stepfunc.dnp3.TaskType
import io.stepfunc.dnp3.Variation
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.LoggerFactory

/**
 * The fragment is built on device.context.server, and its nodes live in nodeManager, which also
 * backs the filter below.
 */
class EventAddressSpace(internal val device: Dnp3Device) :
    ManagedAddressSpaceFragmentWithLifecycle(device.context.server, device) {

    internal val logger = LoggerFactory.getLogger(javaClass)
    /**
     * The fragment claims a NodeId only once that node exists in nodeManager. Items for nodes
     * created later are picked up by the re-creation pass in taskSuccess.
     */
    private val filter = SimpleAddressSpaceFilter.create { nodeId -> nodeManager.containsNode(nodeId) }
    /**
     * Nodes are keyed by point type and index; the connection-loss handler walks this map under
     * the write lock.
     */
    internal val nodes = ConcurrentHashMap<PointAddress, UaVariableNode>()
    /**
     * These are handlers for items with a sampling interval of 0; creating an entry again replaces
     * the old handler and shuts it down.
     */
    internal val observedNodes = ConcurrentHashMap<DataItem, ObservedNode>()
    /**
     * These are handlers for items with a nonzero sampling interval; each one looks up its node
     * through a lambda, so the node may appear after the item.
     */
    internal val sampledNodes = ConcurrentHashMap<DataItem, SampledNode>()
    /**
     * The lock is fair. Item creation and modification take the read side and can overlap each
     * other, while restamping nodes on connection loss takes the write side and excludes them.
     */
    internal val pointLock = ReentrantReadWriteLock(true)
    /**
     * The list is synchronized because polls are added in the polling lifecycle's startup and
     * drained in its shutdown.
     */
    internal val registeredPollIds = Collections.synchronizedList<PollId>(ArrayList())
    /**
     * With a SupervisorJob, a failed child coroutine such as a write does not cancel its siblings
     * or the scope; the second shutdown task hands this instance to
     * EventAddressSpaceSupervisorCancellation.
     */
    internal val supervisor = SupervisorJob()
    internal val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    /**
     * This is assigned in the first startup task; reading it before startup throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var pointsFolder: UaFolderNode

    override fun getFilter(): AddressSpaceFilter {
        return filter
    }

    /**
     * The same index under two point types gives two distinct keys.
     */
    internal data class PointAddress(
        val pointType: PointType,
        val index: UShort,
    )

    init {
        lifecycleManager.addStartupTask {
            // The device folder takes its NodeId from an empty suffix and shows the device name in
            // brackets.
            val deviceFolder = UaFolderNode(
                nodeContext,
                device.context.nodeId(""),
                device.context.qualifiedName("[${device.context.name}]"),
                LocalizedText("[${device.context.name}]"),
            )
            // An inverse Organizes reference names the context's root node as the organizer of
            // this folder.
            deviceFolder.addReference(
                Reference(
                    deviceFolder.nodeId,
                    NodeIds.Organizes,
                    device.context.rootNodeId.expanded(),
                    Reference.Direction.INVERSE,
                ),
            )
            nodeManager.addNode(deviceFolder)
            // The Points folder is linked under the device folder in the same way as the device
            // folder is linked under the root.
            pointsFolder =
                UaFolderNode(
                    nodeContext,
                    device.context.nodeId("Points"),
                    device.context.qualifiedName("Points"),
                    LocalizedText.english("Points"),
                )
            pointsFolder.addReference(
                Reference(
                    pointsFolder.nodeId,
                    NodeIds.Organizes,
                    deviceFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE,
                ),
            )
            nodeManager.addNode(pointsFolder)
        }

        /**
         * Each lifecycle's startup registers something with the device or the master channel, and
         * its shutdown removes it, as the polling, association and client state lifecycles below
         * show.
         */
        lifecycleManager.addLifecycle(RedundancyListenerLifecycle(this))
        lifecycleManager.addLifecycle(newReadHandlerLifecycle())
        lifecycleManager.addLifecycle(newPollingLifecycle())
        lifecycleManager.addLifecycle(newAssociationInformationLifecycle())
        lifecycleManager.addLifecycle(newClientStateListenerLifecycle())
        lifecycleManager.addLifecycle(newResponseTimeoutKeepAliveLifecycle())

        /**
         * Every handler is stopped and its item is given the same fixed status code before both
         * maps are emptied.
         */
        lifecycleManager.addShutdownTask {
            observedNodes.values.forEach {
                it.shutdown()
                it.item.setQuality(StatusCode(1083179008L))
            }
            observedNodes.clear()
            sampledNodes.values.forEach {
                it.shutdown()
                it.item.setQuality(StatusCode(1083179008L))
            }
            sampledNodes.clear()
        }
        lifecycleManager.addShutdownTask {
            // runBlocking holds the shutdown thread until the cancellation block returns.
            runBlocking(block = EventAddressSpaceSupervisorCancellation(this))
        }
    }

    /**
     * The write runs as an async child of coroutineScope, and runBlocking blocks the server's
     * calling thread until WriteResultsAwaiter yields one status per write value.
     */
    override fun write(context: AddressSpace.WriteContext, writeValues: List<WriteValue>): List<StatusCode> {
        val writeExceptionHandler: CoroutineExceptionHandler =
            WriteExceptionHandler(this)
        val results = coroutineScope.async(
            writeExceptionHandler,
            block = WriteResultsTask(writeValues, this),
        )
        return runBlocking { WriteResultsAwaiter(results)(this) }
    }

    private fun newResponseTimeoutKeepAliveLifecycle() =
        KeepAliveLifecycle(this)

    private fun newReadHandlerLifecycle() =
        EventAddressSpaceNewReadHandlerLifecycleClosure(this)

    // Issues a group 40 read for each written point; failures are only logged.
    internal suspend fun readAnalogAfterOperate(writes: List<AnalogOutputWrite>) {
        // map runs each read and awaits it before starting the next, so the reads are issued one
        // after another. runCatching keeps one failed read from aborting the rest.
        val results =
            writes.map {
                runCatching {
                    device.masterChannel.read(device.associationId, Request().apply {
                        // The start and stop of the range are the same index, so each request
                        // covers exactly one point. Any size other than one or two bytes adds no
                        // header.
                        when (indexSize(it.variationIndex.index)) {
                            IndexSize.ONE_BYTE ->
                                addOneByteRangeHeader(Variation.GROUP40_VAR0, it.variationIndex.index.toUByte().toJoou(), it.variationIndex.index.toUByte().toJoou())

                            IndexSize.TWO_BYTE ->
                                addTwoByteRangeHeader(Variation.GROUP40_VAR0, it.variationIndex.index.toJoou(), it.variationIndex.index.toJoou())

                            else -> {}
                        }
                    }).await()
                }
            }
        // zip pairs the results with the writes by position, so result i is logged against write
        // i.
        writes.zip(results).forEach { (write, result) ->
            result.exceptionOrNull()?.let {
                logger.warn("analog read-after-operate failed, index=${write.variationIndex.index}", it)
            }
        }
    }

    // Issues a group 10 read for each written point; failures are only logged.
    internal suspend fun readBinaryAfterOperate(writes: List<BinaryOutputWrite>) {
        // This follows the same sequential, per-point pattern as the analog version, using binary
        // output status variation 0.
        val results =
            writes.map { write ->
                runCatching {
                    device.masterChannel.read(
                        device.associationId,
                        Request().apply {
                            // A ONE_BYTE index is narrowed to UByte, and a TWO_BYTE index is
                            // passed unchanged as a two-byte range.
                            when (indexSize(write.index)) {
                                IndexSize.ONE_BYTE -> {
                                    addOneByteRangeHeader(
                                        Variation.GROUP10_VAR0,
                                        write.index.toUByte().toJoou(),
                                        write.index.toUByte().toJoou(),
                                    )
                                }

                                IndexSize.TWO_BYTE -> {
                                    addTwoByteRangeHeader(
                                        Variation.GROUP10_VAR0,
                                        write.index.toJoou(),
                                        write.index.toJoou(),
                                    )
                                }

                                else -> {}
                            }
                        },
                    ).await()
                }
            }
        writes.zip(results).forEach { (write, result) ->
            result.exceptionOrNull()?.let {
                logger.warn("binary read-after-operate failed, index=${write.index}", it)
            }
        }
    }

    /**
     * A zero interval needs the node now. If the node is missing, the item gets a status-only
     * value and is not tracked. A sampled item only needs a lookup lambda, so it is always
     * tracked. put returns any earlier handler for the item, and that handler is shut down, so
     * re-creation leaves a single handler per item.
     */
    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        pointLock.read {
            dataItems.forEach { item ->
                if (item.samplingInterval == 0.0) {
                    val node = nodeManager.get(item.readValueId.nodeId)
                    if (node != null) {
                        ObservedNode(item, node).apply {
                            startup()
                        }.also { observedNodes.put(item, it)?.shutdown() }
                    } else {
                        item.setValue(DataValue(StatusCode(2150891520L)))
                    }
                } else {
                    SampledNode(item, coroutineScope) { nodeManager.get(item.readValueId.nodeId) }.apply {
                        startup()
                    }.also { sampledNodes.put(item, it)?.shutdown() }
                }
            }
        }
    }

    /**
     * A handler is swapped only when the interval crosses zero. For example, an item that was
     * sampled every 500 ms and is changed to 0 becomes observed. An observed item that stays at 0
     * is left untouched, and a sampled item that stays nonzero gets itemModified.
     */
    override fun onDataItemsModified(dataItems: List<DataItem>) {
        pointLock.read {
            dataItems.forEach { item ->
                if (item.samplingInterval == 0.0) {
                    if (sampledNodes.containsKey(item)) {
                        sampledNodes.remove(item)?.shutdown()
                        val node = nodeManager.get(item.readValueId.nodeId)
                        if (node != null) {
                            ObservedNode(item, node).apply {
                                startup()
                            }.also { observedNodes[item] = it }
                        } else {
                            item.setValue(DataValue(StatusCode(2150891520L)))
                        }
                    }
                } else if (observedNodes.containsKey(item)) {
                    observedNodes.remove(item)?.shutdown()
                    SampledNode(item, coroutineScope) { nodeManager.get(item.readValueId.nodeId) }.apply {
                        startup()
                    }.also { sampledNodes[item] = it }
                } else {
                    sampledNodes[item]?.itemModified()
                }
            }
        }
    }

    /**
     * The map is chosen by the item's current interval, and this path takes no lock.
     */
    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        dataItems.forEach { item ->
            if (item.samplingInterval == 0.0) {
                observedNodes.remove(item)?.shutdown()
            } else {
                sampledNodes.remove(item)?.shutdown()
            }
        }
    }

    /**
     * Both maps are checked, since an item is expected in only one of them.
     */
    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        monitoredItems.forEach {
            if (it is DataItem) {
                observedNodes[it]?.monitoringModeChanged()
                sampledNodes[it]?.monitoringModeChanged()
            }
        }
    }

    /**
     * When the integrity period is above zero, a poll of classes 0 to 3 is added at that period.
     * Class polls are set up afterwards, and all returned PollIds are kept for shutdown.
     */
    private fun newPollingLifecycle() =
        object : Lifecycle {
            override fun startup() {
                if (device.config.dataAcquisition.integrityPollPeriod.toMillis() > 0L) {
                    registeredPollIds +=
                        device.masterChannel.addPoll(
                            device.associationId,
                            Request.classRequest(
                                true,
                                true,
                                true,
                                true,
                            ),
                            device.config.dataAcquisition.integrityPollPeriod,
                        )
                }
                configureClassPolling(
                    device.config.dataAcquisition.class1PollPeriod,
                    device.config.dataAcquisition.class2PollPeriod,
                    device.config.dataAcquisition.class3PollPeriod,
                )
            }

            override fun shutdown() {
                registeredPollIds.forEach {
                    device.masterChannel.removePoll(it)
                }
                registeredPollIds.clear()
            }
        }

    /**
     * Classes that share a period are merged into one poll. For example, class 1 at 5 s, class 2
     * at 5 s and class 3 at 10 s gives a 5 s poll for classes 1 and 2 and a 10 s poll for class 3.
     * With class 1 at 0, class 2 at 3 s and class 3 at 3 s, a single 3 s poll covers classes 2 and
     * 3.
     */
    private fun configureClassPolling(
        class1PollPeriod: Duration,
        class2PollPeriod: Duration,
        class3PollPeriod: Duration,
    ) {
        if (class1PollPeriod.toMillis() > 0) {
            registeredPollIds +=
                device.masterChannel.addPoll(
                    device.associationId,
                    Request.classRequest(
                        false,
                        true,
                        class2PollPeriod == class1PollPeriod,
                        class3PollPeriod == class1PollPeriod,
                    ),
                    class1PollPeriod,
                )
        }
        // The class 2 poll is skipped when class 2 was already folded into the class 1 poll.
        if (class2PollPeriod.toMillis() > 0 && class2PollPeriod != class1PollPeriod) {
            registeredPollIds +=
                device.masterChannel.addPoll(
                    device.associationId,
                    Request.classRequest(
                        false,
                        false,
                        true,
                        class3PollPeriod == class2PollPeriod,
                    ),
                    class2PollPeriod,
                )
        }
        // The class 3 poll is added only when class 3 matched neither earlier period, because
        // otherwise it already rides on that poll.
        if (class3PollPeriod.toMillis() > 0 && class3PollPeriod != class1PollPeriod && class3PollPeriod != class2PollPeriod) {
            registeredPollIds +=
                device.masterChannel.addPoll(
                    device.associationId,
                    Request.classRequest(
                        false,
                        false,
                        false,
                        true,
                    ),
                    class3PollPeriod,
                )
        }
    }

    private fun newAssociationInformationLifecycle() =
        object : AssociationInformationAdapter(), Lifecycle {
            // The flag is never reset, so the re-creation pass runs at most once per instance,
            // even across restarts.
            private val resubscribed = AtomicBoolean(false)

            override fun startup() {
                device.addAssociationInformation(this)
            }

            override fun shutdown() {
                device.removeAssociationInformation(this)
            }

            // A failure to enable unsolicited responses sets every variable node in nodeManager to
            // a status-only value. Periodic poll failures are only logged.
            override fun taskFail(taskType: TaskType, error: TaskError) {
                device.logger.debug("taskFail: taskType=$taskType error=$error")
                if (taskType == TaskType.ENABLE_UNSOLICITED) {
                    device.logger.warn("Failed to enable unsolicited messaging [$error]")
                    nodeManager.nodes.filterIsInstance<UaVariableNode>().forEach {
                        it.value = DataValue(1083310080L)
                    }
                } else if (taskType == TaskType.PERIODIC_POLL) {
                    device.logger.warn("Periodic poll failed: $error")
                }
            }

            override fun taskSuccess(taskType: TaskType, functionCode: FunctionCode, seq: org.joou.UByte) {
                // On the first startup integrity success, every item in the subscription model
                // that the filter now accepts is passed to onDataItemsCreated. That call replaces
                // and shuts down any existing handlers.
                if (taskType == TaskType.STARTUP_INTEGRITY && resubscribed.compareAndSet(false, true)) {
                    device.context.subscriptionModel.getDataItems(device.context.name).filter {
                        filter.filterOnCreateDataItem(device.context.server, it.readValueId)
                    }.run {
                        onDataItemsCreated(this)
                    }
                }
            }
        }

    private fun newClientStateListenerLifecycle() =
        object : ClientStateListener, Lifecycle {
            // The reference starts null, so the first state change never counts as a loss.
            private val stateRef = AtomicReference<ClientState>()

            override fun startup() {
                device.addClientStateListener(this)
            }

            override fun shutdown() {
                device.removeClientStateListener(this)
            }

            override fun onChange(state: ClientState) {
                val previousState = stateRef.getAndSet(state)
                // Only a transition out of CONNECTED restamps the nodes; later changes between
                // non-connected states do nothing.
                if (previousState == ClientState.CONNECTED && state != ClientState.CONNECTED) {
                    device.logger.warn("Connection lost: $previousState -> $state")
                    pointLock.write {
                        nodes.values.forEach {
                            // copy keeps the current value and replaces its timestamps and status.
                            // serverTime records the moment of the change, sourceTime is cleared,
                            // and the status is set to a fixed code.
                            it.value =
                                it.value.copy { builder ->
                                    // mark values uncertain after the connection was lost
                                    builder.serverTime = DateTime.now()
                                    builder.sourceTime = DateTime.NULL_VALUE
                                    builder.status = StatusCode(1083113472L)
                                }
                        }
                    }
                }
            }
        }

    /**
     * The node carries the VariationIndex of its analog output. It is built with no description
     * and zeros for the base constructor's two unsigned mask arguments.
     */
    class AnalogOutputNode(
        context: UaNodeContext,
        nodeId: NodeId,
        browseName: QualifiedName,
        displayName: LocalizedText,
        val variationIndex: VariationIndex,
    ) : UaVariableNode(
            context,
            nodeId,
            browseName,
            displayName,
            LocalizedText.NULL_VALUE,
            Unsigned.uint(0),
            Unsigned.uint(0),
        )

    /**
     * This is the binary counterpart of AnalogOutputNode and is built the same way around its
     * VariationIndex.
     */
    class BinaryOutputNode(
        context: UaNodeContext,
        nodeId: NodeId,
        browseName: QualifiedName,
        displayName: LocalizedText,
        val variationIndex: VariationIndex,
    ) : UaVariableNode(
            context,
            nodeId,
            browseName,
            displayName,
            LocalizedText.NULL_VALUE,
            Unsigned.uint(0),
            Unsigned.uint(0),
        )

    /**
     * Each write value is sorted into an analog output write, a binary output write, or a
     * rejection for a node that cannot be written.
     */
    internal sealed interface WriteTarget {
        data class AnalogOutput(val writeValue: WriteValue, val node: AnalogOutputNode) : WriteTarget

        data class BinaryOutput(val writeValue: WriteValue, val node: BinaryOutputNode) : WriteTarget

        object BadNotWritable : WriteTarget
    }
}
