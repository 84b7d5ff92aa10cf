/*
 * Keeps IEC 61850 report control blocks on the device's server enabled for as long as callers hold
 * an interest in them, and turns incoming report callbacks into per-report batches of point
 * changes for listeners. Interest counts live in two multisets: reportInterests holds reports that
 * were enabled, and retryInterests holds reports whose enabling failed, which a background loop
 * re-registers every 15 seconds. Point-change callbacks fill a single buffer between a start and
 * an end event. At the end event the buffer is delivered as one batch, and for buffered blocks the
 * last entry id is persisted so a later enable can resume from it. The multisets are guarded by
 * the manager's monitor, while entry ids sit in a concurrent map written outside that lock.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.google.common.collect.HashMultiset
import com.google.common.collect.Multiset
import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.Iec61850ReportEntryIds
import com.garvozo.ignition.drivers.iec61850.LicenseManager
import com.garvozo.ignition.drivers.iec61850.ktx.getAddress
import com.garvozo.ignition.drivers.iec61850.ktx.toVariant
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.ClientPointChangeInfo
import com.weldarex.iec61850.ConnectionStatus
import com.weldarex.iec61850.DataAttribute
import com.weldarex.iec61850.DateTime
import com.weldarex.iec61850.ReportControl
import com.weldarex.iec61850.ReportControlBuffered
import com.weldarex.iec61850.ReportControlOptFlds
import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import fenmevik.dataset.SQuery
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Owns three inner lifecycles and two shutdown tasks through lifecycleManager; onStartup and
 * onShutdown only delegate to it.
 */
class ReportManager(internal val device: Iec61850Device) : AbstractLifecycle() {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * A SupervisorJob lets one child coroutine fail without cancelling its siblings, so a failed
     * reconnect coroutine does not end the retry loop.
     */
    internal val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    @JvmInline
    value class EntryId(val entryId: String)

    @JvmInline
    value class ReportId(val reportId: String)

    private val lifecycleManager = LifecycleManager()
    /**
     * Holds the last entry id known per report, either written to the server or received in a
     * report. It is compared against before persisting so unchanged ids are not written again.
     */
    private val reportEntryIds = ConcurrentHashMap<ReportId, EntryId>()
    /**
     * Count per report id of registrations that were enabled successfully. HashMultiset is not
     * thread-safe, so every change in this class except moveToRetryInterests happens under
     * synchronized(this).
     */
    internal val reportInterests = HashMultiset.create<ReportId>()
    /**
     * Registrations whose enable failed or whose post-reconnect check failed, kept with their
     * counts so a retry restores the full interest.
     */
    private val retryInterests = HashMultiset.create<ReportId>()

    /**
     * Iteration works on a snapshot, so a listener added or removed during dispatch does not cause
     * a ConcurrentModificationException.
     */
    private val reportListeners = CopyOnWriteArrayList<ReportListener>()

    /**
     * The three lifecycles are started and stopped by lifecycleManager; the shutdown tasks block
     * the shutting-down thread until each coroutine block finishes.
     */
    init {
        lifecycleManager.addLifecycle(ConnectionStatusListener())
        lifecycleManager.addLifecycle(PointChangeEventListener())
        lifecycleManager.addLifecycle(TrialStateListener())

        lifecycleManager.addShutdownTask {
            runBlocking(block = RetryJobCancellation(this@ReportManager))
        }

        lifecycleManager.addShutdownTask {
            runBlocking(block = ReportManagerSupervisorCancellation(this@ReportManager))
        }
    }

    /**
     * This initializer runs during construction, after init, so the retry loop is already running
     * before onStartup. delay is cancellable, so cancelling this job ends the loop.
     */
    internal val retryJob = coroutineScope.launch {
        while (true) {
            delay(15000)
            processRetryInterests()
        }
    }

    override fun onStartup() {
        lifecycleManager.startup()
    }

    override fun onShutdown() {
        lifecycleManager.shutdown()
    }

    fun addReportListener(reportListener: ReportListener) {
        reportListeners.add(reportListener)
    }

    fun removeReportListener(reportListener: ReportListener) {
        reportListeners.remove(reportListener)
    }

    /**
     * For each distinct id with count n: if the report is already enabled, adds n and requests a
     * general interrogation. Otherwise the block is reconfigured and enabled, and n is counted
     * only once the enable succeeds. For example, {A×2} on a fresh A gives A=2 after a successful
     * enable, and a later {A×1} gives A=3 plus a GI. An id without a control block throws and
     * skips the ids after it, but earlier ids stay applied.
     */
    fun registerInterests(interests: Multiset<ReportId>) {
        synchronized(this) {
            interests.elementSet().forEach { reportId ->
                val id = reportId.reportId

                if (reportInterests.contains(reportId)) {
                    reportInterests.add(reportId, interests.count(reportId))

                    // Already enabled; just request a general interrogation.
                    val reportControl = device.client.Model().FindReportControlBlock(id)
                    if (reportControl != null) {
                        device.client.DoGI(reportControl)
                    }
                } else {
                    // Unlike the already-enabled branch, an unknown block here is an error, so
                    // processRetryInterests can catch it and keep the id queued.
                    val reportControl: ReportControl = device.client.Model().FindReportControlBlock(id)
                        ?: throw IllegalArgumentException("ReportControl for reportId=$id not found!")

                    // Reads the block so IsEnabled reflects the server. If the read fails, the
                    // block is not disabled first.
                    val readResult = device.client.ReadNodeBlocking(reportControl)

                    if (readResult == ClientMMSErrorCode.Success && reportControl.IsEnabled()) {
                        logger.debug("Disabling reportId=$id...")

                        // IEC 61850 lets most control-block attributes be written only while
                        // reporting is disabled, so the OptFlds and EntryID writes below need this
                        // step first.
                        val disableResult = device.client.DisableReportBlock(reportControl)
                        if (disableResult != ClientMMSErrorCode.Success) {
                            logger.debug("Failed to disable reportId=$id: $disableResult")
                        }
                    }

                    if (reportControl is ReportControlBuffered) {
                        val optFlds = ReportControlOptFlds()
                        reportControl.GetOptFlds(optFlds)

                        // Entry ids are needed in each report so onEndClientPointChange can record
                        // where reporting stopped.
                        if (!optFlds.GetIncludeEntryID()) {
                            optFlds.SetIncludeEntryID(true)
                            reportControl.SetOptFlds(optFlds)

                            val result = reportControl.WriteOptFldsToServer()
                            if (result != ClientMMSErrorCode.Success) {
                                logger.warn("Failed to write OptFlds for reportId=$reportId: $result")
                            }
                        }

                        // If an EntryId is already saved in the database, sync it to the server.
                        try {
                            // A database or write failure here is only logged, so reporting is
                            // still enabled, just without resuming from a saved position.
                            runBlocking {
                                val entryId = queryReportEntryId(
                                    device.settings.deviceSettingsId,
                                    reportId
                                )

                                if (entryId != null) {
                                    syncReportEntryId(reportControl, reportId, entryId)
                                }
                            }
                        } catch (t: Throwable) {
                            logger.warn("Failed to sync initial EntryId for reportId=$reportId", t)
                        }
                    }

                    logger.debug("Enabling reporting for reportId=$id...")

                    val result = device.client.EnableReportBlock(reportControl)
                    if (result == ClientMMSErrorCode.Success) {
                        // Counts are recorded only on success; on failure they go to
                        // retryInterests instead, so an id never sits in both from this path.
                        reportInterests.add(reportId, interests.count(reportId))

                        val result2 = device.client.DoGI(reportControl)
                        if (result2 != ClientMMSErrorCode.Success) {
                            logger.warn("Failed to do GI after enabling reportId=$id: $result2")
                        }

                        reportListeners.forEach { it.onReportEnabled(reportId) }
                    } else {
                        logger.warn("Failed to enable reporting for $id: $result")

                        reportListeners.forEach { it.onReportUnavailable(reportId, result) }

                        // Failure does not throw; the retry loop re-registers this id with the
                        // same count roughly every 15 seconds.
                        retryInterests.add(reportId, interests.count(reportId))
                    }
                }
            }
        }
    }

    /**
     * Subtracts the counts and disables a block only when its count reaches zero. For example, A=3
     * minus 2 leaves A=1 and keeps it enabled, and then minus 1 disables it. Guava removes at most
     * the present occurrences, so over-subtracting stops at zero. Ids in neither multiset are
     * ignored.
     */
    fun unregisterInterests(interests: Multiset<ReportId>) {
        synchronized(this) {
            interests.elementSet().forEach { reportId ->
                val id = reportId.reportId

                if (reportInterests.contains(reportId)) {
                    reportInterests.remove(reportId, interests.count(reportId))

                    if (reportInterests.count(reportId) == 0) {
                        val reportControl = device.client.Model().FindReportControlBlock(id)

                        if (reportControl != null) {
                            val result = device.client.DisableReportBlock(reportControl)
                            if (result != ClientMMSErrorCode.Success) {
                                logger.warn("Failed to disable reporting for reportId=$id: $result")
                            } else {
                                reportListeners.forEach { it.onReportDisabled(reportId) }
                            }
                        }
                    }
                } else if (retryInterests.contains(reportId)) {
                    // Reducing a pending retry means a later retry re-enables the report with the
                    // smaller count, or not at all once the count is zero.
                    retryInterests.remove(reportId, interests.count(reportId))
                }
            }
        }
    }

    /**
     * Copies and clears the queue first, then registers each id alone so one exception cannot skip
     * the others. The nested synchronized in registerInterests re-enters the same monitor. A
     * failed enable re-queues itself inside registerInterests, while a thrown exception is
     * re-queued here. For example, B×2 with no control block found goes back as B×2.
     */
    private fun processRetryInterests() {
        synchronized(this) {
            val retry = HashMultiset.create(retryInterests)
            retryInterests.clear()

            retry.elementSet().forEach { reportId ->
                val single = HashMultiset.create<ReportId>()
                single.add(reportId, retry.count(reportId))
                try {
                    registerInterests(single)
                } catch (e: Exception) {
                    logger.warn("Failed to retry reportId=${reportId.reportId}", e)
                    if (!reportInterests.contains(reportId)) {
                        retryInterests.add(reportId, retry.count(reportId))
                    }
                }
            }
        }
    }

    /**
     * Returns null when no row matches or the stored entry id column is null.
     */
    internal fun queryReportEntryId(deviceSettingsId: Long, reportId: ReportId): EntryId? {
        val persistenceInterface = device.context.gatewayContext.persistenceInterface

        val record = persistenceInterface.queryOne(
            SQuery<Iec61850ReportEntryIds>(Iec61850ReportEntryIds.META)
                .eq(Iec61850ReportEntryIds.DEVICE_SETTINGS_ID, deviceSettingsId)
                .eq(Iec61850ReportEntryIds.REPORT_ID, reportId.reportId)
        )

        return record?.reportEntryId?.let { EntryId(it) }
    }

    /**
     * Inserts a row the first time a report's entry id is seen; otherwise updates the existing row
     * with a prepared SQL statement.
     */
    internal fun persistReportEntryId(deviceSettingsId: Long, reportId: ReportId, reportEntryId: EntryId) {
        logger.debug("Persisting reportId=$reportId reportEntryId=$reportEntryId")

        val persistenceInterface = device.context.gatewayContext.persistenceInterface

        val record = persistenceInterface.queryOne(
            SQuery<Iec61850ReportEntryIds>(Iec61850ReportEntryIds.META)
                .eq(Iec61850ReportEntryIds.DEVICE_SETTINGS_ID, deviceSettingsId)
                .eq(Iec61850ReportEntryIds.REPORT_ID, reportId.reportId)
        )

        if (record == null) {
            val newRecord = persistenceInterface.createNew(Iec61850ReportEntryIds.META)
            newRecord.deviceSettingsId = deviceSettingsId
            newRecord.reportId = reportId.reportId
            newRecord.reportEntryId = reportEntryId.entryId

            persistenceInterface.save(newRecord)
        } else {
            // Do update using JDBC
            device.context.gatewayContext.localDBInterface.runPrepUpdate(
                "UPDATE Iec61850ReportEntryIds SET ReportEntryId=? WHERE (DeviceSettingsId=? AND ReportId=?)",
                reportEntryId.entryId,
                device.settings.deviceSettingsId,
                reportId.reportId
            )
        }
    }

    /**
     * The id is cached only if the server accepted it, so a report that later echoes the same id
     * is not persisted again.
     */
    private fun syncReportEntryId(reportControl: ReportControlBuffered, reportId: ReportId, reportEntryId: EntryId) {
        logger.debug("Syncing reportEntryId=$reportEntryId to reportId=$reportId")

        reportControl.SetEntryIDFromString(reportEntryId.entryId)

        val result = reportControl.WriteEntryIDToServer()
        if (result == ClientMMSErrorCode.Success) {
            reportEntryIds[reportId] = reportEntryId
        } else {
            logger.warn("Failed to sync reportEntryId=$reportEntryId to reportId=$reportId: $result")
        }
    }

    /**
     * Reacts to the server coming back up after the first connection, which is handled by
     * registerInterests instead.
     */
    internal inner class ConnectionStatusListener : Iec61850Device.ClientEventBus.ClientEventListener, Lifecycle {

        private val initialConnect = AtomicBoolean(false)

        override fun startup() {
            device.clientEventBus.addClientEventListener(this)
        }

        override fun shutdown() {
            device.clientEventBus.removeClientEventListener(this)
        }

        override fun onClientConnectionStatus(connectionStatus: ConnectionStatus) {
            if (connectionStatus == ConnectionStatus.Status_ServerUP) {
                // compareAndSet succeeds only on the first ServerUP, so that one launches nothing;
                // every later ServerUP launches the reconnect coroutine.
                if (!initialConnect.compareAndSet(false, true)) {
                    coroutineScope.launch(
                        block = RequestReportsWhenModelReady(
                            this@ReportManager,
                            this
                        )
                    )
                }
            }
        }

        /**
         * A report counts as healthy after reconnect only if its block is found, reads back as
         * enabled and accepts a GI. Any other outcome moves its whole interest to the retry queue.
         * This method takes no lock itself.
         */
        internal fun doGIOrMoveToRetry(reportId: ReportId) {
            val reportControl: ReportControl? = device.client.Model().FindReportControlBlock(reportId.reportId)
            if (reportControl != null) {
                val readResult = device.client.ReadNodeBlocking(reportControl)

                if (readResult == ClientMMSErrorCode.Success && reportControl.IsEnabled()) {
                    logger.debug("reportId=${reportId.reportId} owner=${reportControl.GetOwnerAsString()}")

                    val result = device.client.DoGI(reportControl)
                    if (result != ClientMMSErrorCode.Success) {
                        moveToRetryInterests(reportId)

                        logger.debug("Post-reconnect GI for reportId=${reportId.reportId} failed: $result")
                    } else {
                        logger.debug("Post-reconnect GI for reportId=${reportId.reportId} succeeded")
                    }
                } else {
                    moveToRetryInterests(reportId)
                }
            } else {
                moveToRetryInterests(reportId)
            }
        }

        private fun moveToRetryInterests(reportId: ReportId) {
            logger.debug("Moving reportId=${reportId.reportId} to retryInterests")

            // The count is read before removal. For example, A=3 adds A×3 to retries and then
            // removes all three, leaving A absent from reportInterests.
            retryInterests.add(reportId, reportInterests.count(reportId))
            reportInterests.remove(reportId, reportInterests.count(reportId))
        }
    }

    @JvmInline
    value class PointAddress(val pointAddress: String)

    /**
     * One changed point from a report. reason is always null where this class builds it.
     */
    data class PointChange(
        val value: Variant,
        val metaData: DataAttribute,
        val reason: ClientPointChangeInfo.PointChangeReason?
    ) {
        /**
         * The address string is computed only on first access and then reused.
         */
        val address: PointAddress by lazy { PointAddress(metaData.getAddress()) }
    }

    private inner class PointChangeEventListener : Iec61850Device.ClientEventBus.ClientEventListener, Lifecycle {

        /**
         * One buffer is shared by all reports, so each start event clears whatever a previous
         * report left behind.
         */
        private val pointChangeBuffer: MutableList<PointChange> = Collections.synchronizedList(mutableListOf())

        override fun startup() {
            device.clientEventBus.addClientEventListener(this)
        }

        override fun shutdown() {
            device.clientEventBus.removeClientEventListener(this)
        }

        override fun onStartClientPointChange(pci: ClientPointChangeInfo) {
            if (pci.IsReport()) {
                if (logger.isTraceEnabled) {
                    logger.trace("onStartClientPointChange reportId=${pci.GetReportID()} entryId=${pci.GetReportEntryIDAsString()} ")
                }

                pointChangeBuffer.clear()
            }
        }

        override fun onClientPointChange(pci: ClientPointChangeInfo) {
            if (pci.IsReport()) {
                if (logger.isTraceEnabled) {
                    val reportId = pci.GetReportID()
                    val entryId = pci.GetReportEntryIDAsString()
                    val address = pci.GetPointMetaData()?.getAddress()
                    val value = pci.GetPointValue()?.GetValueAsString()

                    logger.trace("onClientPointChange reportId=$reportId entryId=$entryId address=$address value=$value")
                }

                try {
                    // A point whose conversion throws is logged and dropped, and the rest of the
                    // report is still delivered.
                    pointChangeBuffer.add(
                        PointChange(
                            pci.GetPointValue().toVariant(),
                            pci.GetPointMetaData(),
                            null
                        )
                    )
                } catch (t: Throwable) {
                    logger.error("Error adding PointChange, address=${pci.GetPointMetaData()?.getAddress()}", t)
                }
            }
        }

        override fun onEndClientPointChange(pci: ClientPointChangeInfo) {
            if (pci.IsReport()) {
                if (logger.isTraceEnabled) {
                    logger.trace("onEndClientPointChange reportId=${pci.GetReportID()} entryId=${pci.GetReportEntryIDAsString()}")
                }

                // When the device setting is off, listeners receive null and must choose their own
                // timestamp.
                val reportTimestamp =
                    if (device.settings.useReportTimestamp) pci.GetReportTimeStamp() else null

                val reportId = ReportId(pci.GetReportID())
                // Copies under the list's own lock, so the batch handed to listeners is unaffected
                // by the clear below.
                val changes = synchronized(pointChangeBuffer) {
                    ArrayList(pointChangeBuffer)
                }

                // Each listener's exception is caught so it stops neither the other listeners nor
                // the entry-id bookkeeping.
                reportListeners.forEach { listener ->
                    try {
                        listener.onReportReceived(reportId, reportTimestamp, changes)
                    } catch (t: Throwable) {
                        logger.error("Error calling ReportListener::onReportReceived, reportId=${reportId.reportId}", t)
                    }
                }

                val reportControl = pci.GetReportControl()
                if (reportControl is ReportControlBuffered) {
                    val entryId = pci.GetReportEntryIDAsString()?.let { EntryId(it) }
                    val last = reportEntryIds[reportId]
                    // Persists only a new or changed id. For example, if last is X and the report
                    // carries X, nothing is written.
                    if (entryId != null && (last == null || entryId != last)) {
                        // The cache is updated before persisting, so if the write fails the same
                        // id is not attempted again until a different one arrives.
                        reportEntryIds[reportId] = entryId

                        try {
                            persistReportEntryId(device.settings.deviceSettingsId, reportId, entryId)
                        } catch (t: Throwable) {
                            logger.warn("Failed to persist entryId=$entryId for reportId=$reportId", t)
                        }
                    }
                }

                pointChangeBuffer.clear()
            }
        }
    }

    /**
     * All callbacks default to no-ops, so implementers override only the events they need.
     */
    interface ReportListener {
        fun onReportEnabled(reportId: ReportId) {}

        fun onReportDisabled(reportId: ReportId) {}

        fun onReportUnavailable(reportId: ReportId, error: ClientMMSErrorCode) {}

        fun onReportReceived(reportId: ReportId, reportTimestamp: DateTime?, pointChanges: List<PointChange>) {}
    }

    /**
     * On a trial reset, requests a general interrogation for every enabled report; trial expiry
     * does nothing here.
     */
    private inner class TrialStateListener : LicenseManager.TrialStateListener, Lifecycle {
        override fun startup() {
            LicenseManager.listeners.add(this)
        }

        override fun shutdown() {
            LicenseManager.listeners.remove(this)
        }

        override fun onTrialExpired() {}

        override fun onTrialReset() {
            synchronized(this@ReportManager) {
                // elementSet contains only ids with a positive count, so ids moved to retry are
                // skipped.
                reportInterests.elementSet().map {it.reportId}.forEach { reportId ->
                    val reportControl = device.client.Model().FindReportControlBlock(reportId)
                    if (reportControl != null) {
                        device.client.DoGI(reportControl)
                    }
                }
            }
        }
    }
}
