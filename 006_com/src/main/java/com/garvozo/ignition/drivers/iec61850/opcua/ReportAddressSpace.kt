/*
 * Publishes reported IEC 61850 data attributes as OPC UA variable nodes and keeps their values
 * current from report callbacks. When a client creates monitored items, each one gets a tracker:
 * an ObservedNode if its sampling interval is zero, otherwise a SampledNode. Each tracker is kept
 * in a map keyed by the item, so later modify, delete and monitoring-mode calls can find it. Items
 * that read the Value attribute of a ReportPointNode are also counted per report id, and those
 * counts are registered with ReportManager as interests. Listeners added as lifecycles in init
 * write into the reportPointNodes table under reportPointNodesLock. The point nodes are built by a
 * task launched on the first server-up event.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.google.common.collect.HashBasedTable
import com.google.common.collect.HashMultiset
import com.google.common.collect.Multiset
import com.google.common.collect.Table
import com.google.common.collect.Tables
import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.LicenseManager
import com.garvozo.ignition.drivers.iec61850.ktx.awaitModelReady
import com.garvozo.ignition.drivers.iec61850.ktx.traverse
import com.garvozo.ignition.drivers.iec61850.ktx.address
import com.garvozo.ignition.drivers.iec61850.ktx.dataTypeId
import com.garvozo.ignition.drivers.iec61850.opcua.diagnostics.DiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.drivers.ObservedNode
import com.garvozo.ignition.gateway.opcua.drivers.SampledNode
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.ConnectionStatus
import com.weldarex.iec61850.DataAttribute
import com.weldarex.iec61850.ReportControl

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.slf4j.LoggerFactory
import org.slf4j.MDC

/**
 * Address-space fragment whose lifecycle manager starts the report manager and three listeners,
 * and whose node manager holds the ReportPointNodes that the listeners update.
 */
class ReportAddressSpace(
    internal val device: Iec61850Device
) : ManagedAddressSpaceFragmentWithLifecycle(device.context.server, device) {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * A SupervisorJob keeps one failing child coroutine, such as a sampled node or the rebuild
     * task, from cancelling the others on this scope.
     */
    private val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    /**
     * The method reference checks the node manager's contents at each call, so the filter also
     * claims nodes added after construction.
     */
    internal val filter = SimpleAddressSpaceFilter.create(nodeManager::containsNode)

    /**
     * A modify call moves an item from one of these two maps to the other, so an item is tracked
     * by one kind of tracker at a time.
     */
    private val observedNodes = ConcurrentHashMap<DataItem, ObservedNode>()
    private val sampledNodes = ConcurrentHashMap<DataItem, SampledNode>()

    /**
     * Added as the first lifecycle in init, ahead of the listeners that register with it.
     */
    private val reportManager = ReportManager(device)

    // Key: [ReportId, PointAddress]
    internal val reportPointNodes: Table<ReportManager.ReportId, ReportManager.PointAddress, ReportPointNode> =
        Tables.synchronizedTable(HashBasedTable.create())

    /**
     * The table synchronizes single calls only; this lock makes each loop over a row or over all
     * values run without interleaving with the other listeners' loops.
     */
    private val reportPointNodesLock = ReentrantLock()

    /**
     * Bridges ReportManager callbacks to the point nodes; it is registered with the manager on
     * startup and removed on shutdown.
     */
    private inner class ReportListener : ReportManager.ReportListener, Lifecycle {
        override fun startup() {
            reportManager.addReportListener(this)
        }

        override fun shutdown() {
            reportManager.removeReportListener(this)
        }

        override fun onReportEnabled(reportId: ReportManager.ReportId) {
            logger.debug("onReportEnabled() reportId=$reportId")

            // trySend does not suspend, so a full or closed diagnostics channel drops the event
            // instead of blocking the report callback.
            device.diagnosticsChannel.trySend(DiagnosticsEvent.ReportControlEnabled)
        }

        override fun onReportDisabled(reportId: ReportManager.ReportId) {
            logger.debug("onReportDisabled() reportId=$reportId")

            device.diagnosticsChannel.trySend(DiagnosticsEvent.ReportControlDisabled)
        }

        override fun onReportUnavailable(reportId: ReportManager.ReportId, error: ClientMMSErrorCode) {
            logger.debug("onReportUnavailable() reportId=$reportId error=$error")

            // Every node in this report's row gets a null value with a fixed status code, no
            // source time and the current server time. Nodes of other reports are left as they
            // are.
            reportPointNodesLock.withLock {
                reportPointNodes.row(reportId).values
                    .forEach { pointNode ->
                        val dataValue = DataValue(
                            Variant.NULL_VALUE,
                            StatusCode(0x808D0000L),
                            null,
                            DateTime.now()
                        )

                        pointNode.setValue(dataValue)
                    }
            }
        }

        override fun onReportReceived(
            reportId: ReportManager.ReportId,
            reportTimestamp: com.weldarex.iec61850.DateTime?,
            pointChanges: List<ReportManager.PointChange>
        ) {
            logger.debug(
                "onReportReceived() reportId=$reportId reportTimestamp=$reportTimestamp, pointChanges[${pointChanges.size}]"
            )

            // Each change is looked up by the pair (reportId, address). A change with no matching
            // node is logged as a warning and skipped, and the rest of the report is still
            // applied.
            reportPointNodesLock.withLock {
                pointChanges.forEach { pointChange ->
                    reportPointNodes[reportId, pointChange.address]
                        ?.let { reportPointNode ->
                            getDataValue(pointChange, reportTimestamp).let { dataValue ->
                                reportPointNode.setValue(dataValue)

                                // The MDC pairs are built only when trace logging is on, and they
                                // are removed right after the line is logged so they do not attach
                                // to later log lines on this thread.
                                if (logger.isTraceEnabled) {
                                    // MDC entries are only present while the trace line is written
                                    val mdcPairs = listOf<() -> Pair<String, String>>(
                                        PointAddressMdcEntry(pointChange)
                                    ).map { it() }

                                    mdcPairs.forEach { (key, value) -> MDC.put(key, value) }

                                    logger.trace(
                                        "${pointChange.address} ${dataValue.prettyToString()} reason=${pointChange.reason}"
                                    )

                                    mdcPairs.forEach { (key, _) -> MDC.remove(key) }
                                }
                            }
                        } ?: run {
                        logger.warn(
                            "ReportPointNode not found: reportId=$reportId address=${pointChange.address}"
                        )
                    }
                }
            }
        }

        // Maps the point's quality to a status: good validity gives GOOD, questionable gives
        // UNCERTAIN, and anything else gives BAD. If no quality is mapped, the status stays null
        // and later defaults to GOOD.
        private fun getDataValue(
            pointChange: ReportManager.PointChange,
            reportTimestamp: com.weldarex.iec61850.DateTime?
        ): DataValue {
            val status = pointChange.metaData.GetMappedQuality()?.GetQualityValue()?.let { quality ->
                when {
                    quality.IsValidityGood() -> StatusCode.GOOD
                    quality.IsValidityQuestionable() -> StatusCode.UNCERTAIN
                    else -> StatusCode.BAD
                }
            }

            // The report-wide timestamp takes precedence; the point's own mapped timestamp is used
            // only when the report carries none. If neither exists, the value has no source time.
            val sourceTime = reportTimestamp
                ?: pointChange.metaData.GetMappedTimestamp()?.GetDateTime()

            // Converts milliseconds since 1970 through java.util.Date into an OPC UA DateTime.
            val sourceTimestamp = sourceTime?. let { DateTime(Date(it.GetTimeInMilliSecondsSince1970())) }

            // A BAD status discards the reported value and publishes null instead, while an
            // UNCERTAIN or GOOD status keeps it. For example, questionable quality gives the value
            // with UNCERTAIN, and invalid quality gives null with BAD; the server time is the
            // current time either way.
            return when {
                status?.isBad() == true -> DataValue(Variant.NULL_VALUE, status, sourceTimestamp, DateTime.now())
                else -> DataValue(pointChange.value, status ?: StatusCode.GOOD, sourceTimestamp, DateTime.now())
            }
        }

        // Builds the trace-log text. A null status code is looked up as 0, and a code with no
        // known name is printed as "unknown".
        private fun DataValue.prettyToString(): String {
            val statusName = StatusCodes.lookup(statusCode?.value ?: 0L)
                .map(FirstStatusName)
                .orElse("unknown")
            return "value=${value.value} status=${statusName} (${statusCode?.value}) " +
                "sourceTimestamp=${sourceTime?.javaDate} serverTimestamp=${serverTime?.javaDate}"
        }
    }

    /**
     * Reacts to client connection changes: the first server-up event starts building the point
     * nodes, and each server-down event marks every point node with a fixed status.
     */
    internal inner class ConnectionStatusListener : Iec61850Device.ClientEventBus.ClientEventListener, Lifecycle {
        /**
         * compareAndSet lets only the first Status_ServerUP launch the rebuild task; later
         * reconnects do not launch it again.
         */
        private val initialConnect = AtomicBoolean(false)

        override fun startup() {
            device.clientEventBus.addClientEventListener(this)
        }

        override fun shutdown() {
            device.clientEventBus.removeClientEventListener(this)
        }

        override fun onClientConnectionStatus(connectionStatus: ConnectionStatus) {
            if (connectionStatus == ConnectionStatus.Status_ServerUP) {
                if (initialConnect.compareAndSet(false, true)) {
                    // Runs the rebuild task as the coroutine body on this fragment's scope,
                    // passing it this listener and the fragment.
                    coroutineScope.launch(
                        block = RebuildReportPointsTask(
                            this,
                            this@ReportAddressSpace
                        )
                    )
                }
            } else if (connectionStatus == ConnectionStatus.Status_ServerDown) {
                // Server-down keeps each node's last value but replaces its status with a fixed
                // code, clears the source time and stamps the current server time. Other
                // connection statuses are ignored.
                val statusCode = StatusCode(0x408F0000L)

                reportPointNodesLock.withLock {
                    reportPointNodes.values().forEach {
                        it.setValue(
                            it.value
                                .withStatus(statusCode)
                                .withSourceTime(DateTime.NULL_VALUE)
                                .withServerTime(DateTime.now())
                        )
                    }
                }
            }
        }

        /**
         * Suspends until awaitModelReady returns, then walks the client's model with a
         * ReportPointNodesBuilder that gets both the fragment and this listener.
         */
        internal suspend fun buildPointNodes() {
            device.client.Model().awaitModelReady()

            device.client.Model().traverse(
                ReportPointNodesBuilder(this@ReportAddressSpace, this)
            )
        }

        /**
         * Maps an IEC 61850 node's address to a NodeId through the device context; it is usable
         * only within this listener's scope.
         */
        val com.weldarex.iec61850.Node.nodeId: NodeId
            get() = device.context.nodeId(this.address)
    }

    /**
     * Registered in LicenseManager.listeners for as long as the fragment is running.
     */
    private inner class TrialStateListener : LicenseManager.TrialStateListener, Lifecycle {
        override fun startup() {
            LicenseManager.listeners.add(this)
        }

        override fun shutdown() {
            LicenseManager.listeners.remove(this)
        }

        /**
         * Trial expiry gives every point node the same treatment as server-down: value kept,
         * status replaced, source time cleared.
         */
        override fun onTrialExpired() {
            val statusCode = StatusCode(0x408F0000L)

            reportPointNodesLock.withLock {
                reportPointNodes.values().forEach {
                    it.setValue(
                        it.value
                            .withStatus(statusCode)
                            .withSourceTime(DateTime.NULL_VALUE)
                            .withServerTime(DateTime.now())
                    )
                }
            }
        }

        /**
         * Nothing is restored here, so the nodes keep the expiry status until a received report
         * writes them again.
         */
        override fun onTrialReset() {
            // No-op
        }
    }

    init {
        lifecycleManager.addLifecycle(reportManager)
        lifecycleManager.addLifecycle(ReportListener())
        lifecycleManager.addLifecycle(ConnectionStatusListener())
        lifecycleManager.addLifecycle(TrialStateListener())

        // On shutdown, each observed and sampled tracker is stopped and its item's quality is set
        // to a fixed status, so subscribed clients see a status change rather than a silent stop.
        lifecycleManager.addShutdownTask {
            observedNodes.forEach { (itemToObserve, observedNode) ->
                observedNode.shutdown()
                itemToObserve.setQuality(StatusCode(0x40900000L))
            }

            sampledNodes.forEach { (itemToObserve, sampledNode) ->
                sampledNode.shutdown()
                itemToObserve.setQuality(StatusCode(0x40900000L))
            }
        }
    }

    override fun getFilter(): AddressSpaceFilter = filter

    /**
     * For each new item, a zero sampling interval attaches an ObservedNode only if the node
     * exists. An unknown node instead gets a null value with a fixed status on the item.
     */
    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        dataItems.forEach { itemToObserve ->
            if (itemToObserve.samplingInterval == 0.0) {
                nodeManager[itemToObserve.readValueId.nodeId]?.also { uaNode ->
                    ObservedNode(itemToObserve, uaNode).also { observedNode ->
                        observedNode.startup()
                        observedNodes[itemToObserve] = observedNode
                    }
                } ?: run {
                    // Unknown node; mark as bad
                    itemToObserve.setValue(
                        DataValue(
                            Variant.NULL_VALUE,
                            StatusCode(0x80020000L),
                            null,
                            DateTime.now()
                        )
                    )
                }
            } else {
                // The SampledNode is given a lookup lambda rather than a node, so there is no
                // missing-node check here; the node is resolved whenever the SampledNode calls the
                // lambda.
                SampledNode(itemToObserve, coroutineScope) {
                    nodeManager.get(itemToObserve.readValueId.nodeId)
                }.also { sampledNode ->
                    sampledNode.startup()
                    sampledNodes[itemToObserve] = sampledNode
                }
            }
        }

        // Counts are kept per report, so three items on two points of report A plus one item on
        // report B register {A×3, B×1}. An empty multiset skips the call.
        dataItems.toReportInterestMultiset().let { interests ->
            if (interests.isNotEmpty()) {
                reportManager.registerInterests(interests)
            }
        }
    }

    /**
     * When an item changes to a zero interval and is not yet observed, its sampled tracker is shut
     * down and replaced. If it stays sampled, the existing tracker is told to pick up the change.
     * An item already observed with a zero interval is left alone, and report interests are not
     * touched.
     */
    override fun onDataItemsModified(dataItems: List<DataItem>) {
        dataItems.forEach { itemToObserve ->
            if (itemToObserve.samplingInterval == 0.0) {
                if (!observedNodes.containsKey(itemToObserve)) {
                    sampledNodes.remove(itemToObserve)?.shutdown()
                    nodeManager[itemToObserve.readValueId.nodeId]?.also { uaNode ->
                        ObservedNode(itemToObserve, uaNode).also {
                            it.startup()
                            observedNodes[itemToObserve] = it
                        }
                    } ?: run {
                        // Unknown node; mark as bad
                        itemToObserve.setValue(
                            DataValue(
                                Variant.NULL_VALUE,
                                StatusCode(0x80020000L),
                                null,
                                DateTime.now()
                            )
                        )
                    }
                }
            } else {
                if (!sampledNodes.containsKey(itemToObserve)) {
                    observedNodes.remove(itemToObserve)?.shutdown()
                    SampledNode(itemToObserve, coroutineScope) { nodeManager[itemToObserve.readValueId.nodeId] }.also {
                        it.startup()
                        sampledNodes[itemToObserve] = it
                    }
                } else {
                    sampledNodes[itemToObserve]?.itemModified()
                }
            }
        }
    }

    /**
     * The item's current interval decides which map it is removed from. Interests are then
     * computed by the same rule as on creation and unregistered.
     */
    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        dataItems.forEach { itemToObserve ->
            if (itemToObserve.samplingInterval == 0.0) {
                observedNodes.remove(itemToObserve)?.apply { shutdown() }
            } else {
                sampledNodes.remove(itemToObserve)?.apply { shutdown() }
            }
        }

        dataItems.toReportInterestMultiset().let { interests ->
            if (interests.isNotEmpty()) {
                reportManager.unregisterInterests(interests)
            }
        }
    }

    /**
     * Non-DataItem monitored items are ignored. Each data item's change goes to whichever tracker
     * map holds it.
     */
    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        val dataItems = monitoredItems.filterIsInstance<DataItem>()

        dataItems.forEach { itemToObserve ->
            sampledNodes[itemToObserve]?.monitoringModeChanged()
            observedNodes[itemToObserve]?.monitoringModeChanged()
        }
    }

    private fun DataItem.isReportedPoint(): Boolean {
        return readValueId.isReportedPoint()
    }

    /**
     * Only reads of the Value attribute count; an item reading, for example, the DisplayName of a
     * ReportPointNode registers no report interest.
     */
    private fun ReadValueId.isReportedPoint(): Boolean {
        return attributeId == AttributeId.Value.uid() &&
            nodeManager[nodeId] is ReportPointNode
    }

    /**
     * Returns one entry per qualifying item, so duplicates are kept and counted.
     */
    private fun List<DataItem>.toReportInterestMultiset(): Multiset<ReportManager.ReportId> {
        val interests = HashMultiset.create<ReportManager.ReportId>()

        // The node is fetched again after the filter, and the type check below lets reportId be
        // read through a smart cast.
        filter { it.isReportedPoint() }.map {
            nodeManager[it.readValueId.nodeId]
        }.forEach { reportPointNode ->
            if (reportPointNode is ReportPointNode) {
                interests.add(reportPointNode.reportId)
            }
        }

        return interests
    }

    /**
     * Read-only variable node (CurrentRead for both the access and user access levels) with value
     * rank -1 and historizing off. It starts with a fixed status until the first report arrives.
     * reportId and pointAddress are the keys of the table entry that points at this node.
     */
    internal class ReportPointNode(
        context: UaNodeContext,
        nodeId: NodeId,
        browseName: QualifiedName,
        displayName: LocalizedText,
        dataType: NodeId,
        val reportId: ReportManager.ReportId,
        val pointAddress: ReportManager.PointAddress
    ) : UaVariableNode(
        context, nodeId, browseName, displayName,
        LocalizedText.NULL_VALUE, Unsigned.uint(0), Unsigned.uint(0), DataValue(0x40920000L),
        dataType, -1, null,
        AccessLevel.toValue(AccessLevel.CurrentRead), AccessLevel.toValue(AccessLevel.CurrentRead),
        0.0, false
    ) {

        companion object {
            /**
             * Factory that derives the node's identity from a report control and one of its
             * reported attributes.
             */
            operator fun invoke(
                deviceContext: DeviceContext,
                uaNodeContext: UaNodeContext,
                reportControl: ReportControl,
                reportedPoint: DataAttribute
            ): ReportPointNode {
                // Joining the control address and the attribute address with "$" gives the same
                // attribute in two reports distinct NodeIds. For example, control
                // "LD0/LLN0.RP.rcb01" with attribute "LD0/MMXU1.TotW.mag.f" gives
                // "LD0/LLN0.RP.rcb01$LD0/MMXU1.TotW.mag.f".
                val nodeId = deviceContext.nodeId("${reportControl.address}\$${reportedPoint.address}")
                val browseName = deviceContext.qualifiedName(reportedPoint.address)
                val displayName = LocalizedText(reportedPoint.address)
                val dataTypeId = reportedPoint.dataTypeId
                // The report id comes from the control's GetRptID(), not from its address, so
                // callbacks are matched to nodes by that id.
                val reportId = reportControl.GetRptID()

                val pointNode = ReportPointNode(
                    uaNodeContext, nodeId, browseName, displayName,
                    dataTypeId, ReportManager.ReportId(reportId), ReportManager.PointAddress(reportedPoint.address)
                ).apply {
                    // Adds a forward HasTypeDefinition reference to BaseDataVariableType.
                    addReference(
                        Reference(
                            nodeId, Identifiers.HasTypeDefinition,
                            Identifiers.BaseDataVariableType.expanded(), Reference.Direction.FORWARD
                        )
                    )
                }

                return pointNode
            }
        }
    }
}
