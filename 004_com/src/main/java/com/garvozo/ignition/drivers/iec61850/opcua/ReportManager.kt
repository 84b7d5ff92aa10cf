/*
 * Manages IEC 61850 report subscriptions for one device and turns incoming reports into events for
 * registered listeners. Callers register and unregister reference-counted interests per report.
 * The first interest in a report disables, configures and enables its control block on the server
 * and requests a general interrogation. A failed enable is parked in a retry multiset, which a
 * background coroutine re-registers every 15 seconds. Report data arrives through the device's
 * client event bus as start, per-point and end callbacks; these are buffered and delivered as one
 * list per report. For buffered reports the last EntryID is cached, persisted to a JSON file in
 * the device folder and written back to the server before the next enable.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.google.common.collect.HashMultiset
import com.google.common.collect.Multiset
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.LicenseManager
import com.garvozo.ignition.drivers.iec61850.ktx.address
import com.garvozo.ignition.drivers.iec61850.ktx.toVariant
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.ClientMMSErrorCode.Success
import com.weldarex.iec61850.ClientPointChangeInfo
import com.weldarex.iec61850.ConnectionStatus
import com.weldarex.iec61850.DataAttribute
import com.weldarex.iec61850.DateTime
import com.weldarex.iec61850.Node
import com.weldarex.iec61850.ReportControlBuffered
import com.weldarex.iec61850.ReportControlOptFlds
import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.Type
import java.nio.file.Files
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Everything this manager does goes through device.client, device.clientEventBus, device.config
 * and the device folder from device.context.
 */
class ReportManager(internal val device: Iec61850Device) : AbstractLifecycle() {
    
    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    
    /**
     * Parent of every coroutine launched here, so cancelling it stops the retry loop and any
     * pending reconnect check. Because it is a SupervisorJob, one failed child does not cancel the
     * others.
     */
    internal val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    
    /**
     * Holds the three inner listeners and the two shutdown tasks, so onStartup and onShutdown
     * drive them together.
     */
    private val lifecycleManager = LifecycleManager()
    
    /**
     * Last EntryId known for each buffered report. It is filled when a stored id is written to the
     * server and when a report with a new id arrives, and it keeps a repeated id from rewriting
     * the file.
     */
    private val reportEntryIds: ConcurrentHashMap<ReportId, EntryId> = ConcurrentHashMap()
    
    /**
     * Items/subscriptions on a Report are possibly owned by multiple items/subscriptions.
     */
    internal val reportInterests = com.google.common.collect.HashMultiset.create<ReportId>()
    
    /**
     * This is the same Multiset as reportInterests, but these are the ReportIds we tried to
     * subscribe to but failed. We periodically retry these ReportIds.
     */
    private val retryInterests = com.google.common.collect.HashMultiset.create<ReportId>()
    /**
     * Copy-on-write, so dispatch loops iterate a snapshot. Listeners can then be added or removed
     * from other threads, or during a callback, without a ConcurrentModificationException.
     */
    private val reportListeners = CopyOnWriteArrayList<ReportListener>()
    
    /**
     * Launched when the manager is constructed, not in onStartup, and runs until cancelled. The
     * delay comes first, so the first retry pass happens 15 seconds after construction.
     */
    internal val retryJob: Job = coroutineScope.launch {
        while (true) {
            delay(RETRY_INTERVAL_MS)
            processRetryInterests()
        }
    }
    
    /**
     * This only builds the lists; no listener is attached until onStartup calls
     * lifecycleManager.startup().
     */
    init {
        lifecycleManager.addLifecycle(ConnectionStatusListener())
        lifecycleManager.addLifecycle(PointChangeEventListener())
        lifecycleManager.addLifecycle(TrialStateListener())
        
        // Both shutdown tasks block the calling thread until their cancellation blocks finish.
        lifecycleManager.addShutdownTask {
            runBlocking(block = RetryJobCancellation(this))
        }
        lifecycleManager.addShutdownTask {
            runBlocking(block = ReportManagerSupervisorCancellation(this))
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
     * Register multiple report interests.
     */
    fun registerInterests(interests: Multiset<ReportId>) {
        // Locks the same monitor as unregisterInterests, processRetryInterests and onTrialReset.
        // The lock is reentrant, so the nested call from processRetryInterests does not deadlock.
        synchronized(this) {
            // Each distinct id is processed once with its full count; for example, interests {A,
            // A} adds 2 to A's count in one step.
            interests.elementSet().forEach { reportId ->
                val reportIdStr = reportId.reportId
                
                // If the report is already enabled, only the count grows and a fresh GI lets the
                // new owner get current values. Example: reportInterests holds A×1 and interests
                // holds A×2, so A becomes ×3.
                if (reportId in reportInterests) {
                    reportInterests.add(reportId, interests.count(reportId))
                    val reportControlBlock = device.client.Model().FindReportControlBlock(reportIdStr)
                    if (reportControlBlock != null) {
                        device.client.DoGI(reportControlBlock)
                    }
                } else {
                    // An unknown control block throws, which aborts the loop for the remaining
                    // ids; processRetryInterests catches this exception.
                    val reportControlBlock = device.client.Model().FindReportControlBlock(reportIdStr)
                        ?: throw IllegalArgumentException("ReportControl for reportId=$reportIdStr not found!")
                    
                    // The block is read first so that IsEnabled reflects the server. An enabled
                    // block is disabled, so the option and EntryID writes below go to a disabled
                    // block before it is enabled again.
                    val result = device.client.ReadNodeBlocking(reportControlBlock)
                    if (result == Success && reportControlBlock.IsEnabled()) {
                        logger.debug("Disabling reportId=$reportIdStr...")
                        val disableResult = device.client.DisableReportBlock(reportControlBlock)
                        if (disableResult != Success) {
                            logger.debug("Failed to disable reportId=$reportIdStr: $disableResult")
                        }
                    }
                    
                    // Only buffered blocks carry an EntryID. The EntryID option field is switched
                    // on so that received reports include the id that onEndClientPointChange
                    // persists.
                    if (reportControlBlock is ReportControlBuffered) {
                        val reportControlBlockOptFlds = ReportControlOptFlds()
                        reportControlBlock.GetOptFlds(reportControlBlockOptFlds)
                        if (!reportControlBlockOptFlds.GetIncludeEntryID()) {
                            reportControlBlockOptFlds.SetIncludeEntryID(true)
                            reportControlBlock.SetOptFlds(reportControlBlockOptFlds)
                            val writeResult = reportControlBlock.WriteOptFldsToServer()
                            if (writeResult != Success) {
                                logger.warn("Failed to write OptFlds for reportId=$reportId: $writeResult")
                            }
                        }
                        
                        // A stored EntryId is written back before enabling. Any failure here is
                        // logged, and enabling goes ahead anyway.
                        try {
                            val reportEntryId = queryReportEntryId(reportId)
                            if (reportEntryId != null) {
                                syncReportEntryId(reportControlBlock, reportId, reportEntryId)
                            }
                        } catch (e: Throwable) {    
                            logger.warn("Failed to sync initial EntryId for reportId=$reportId", e)
                        }
                    }
                    
                    logger.debug("Enabling reporting for reportId=$reportIdStr...")
                    val enableResult = device.client.EnableReportBlock(reportControlBlock)
                    
                    // Counts are recorded only after a successful enable, so a report whose enable
                    // failed is never in reportInterests.
                    if (enableResult == Success) {
                        reportInterests.add(reportId, interests.count(reportId))
                        
                        val giResult = device.client.DoGI(reportControlBlock)
                        if (giResult != Success) {
                            logger.warn("Failed to do GI after enabling reportId=$reportIdStr: $giResult")
                        }
                        
                        reportListeners.forEach { it.onReportEnabled(reportId) }
                    } else {
                        logger.warn("Failed to enable reporting for $reportIdStr: $enableResult")
                        reportListeners.forEach { it.onReportUnavailable(reportId, enableResult) }
                        // The full count goes to retryInterests, so a later unregister of the same
                        // interests can still remove it from there.
                        retryInterests.add(reportId, interests.count(reportId))
                    }
                }
            }
        }
    }
    
    /**
     * Unregister report interests.
     */
    fun unregisterInterests(interests: Multiset<ReportId>) {
        synchronized(this) {
            interests.elementSet().forEach { reportId ->
                val reportIdStr = reportId.reportId
                
                // An id is matched first against active interests and only otherwise against
                // pending retries; an id in neither is ignored.
                when {
                    reportId in reportInterests -> {
                        // Multiset.remove removes at most the present count, so removing too many
                        // leaves zero rather than a negative count. Example: A×3 minus 3 reaches 0
                        // and the block is disabled, while A×3 minus 1 leaves A×2 and reporting
                        // continues.
                        reportInterests.remove(reportId, interests.count(reportId))
                        
                        if (reportInterests.count(reportId) == 0) {
                            val reportControlBlock = device.client.Model().FindReportControlBlock(reportIdStr)
                            if (reportControlBlock != null) {
                                // Listeners hear onReportDisabled only when the server accepts the
                                // disable; on failure the count is still zero and only a warning
                                // is logged.
                                val result = device.client.DisableReportBlock(reportControlBlock)
                                if (result != Success) {
                                    logger.warn("Failed to disable reporting for reportId=$reportIdStr: $result")
                                } else {
                                    reportListeners.forEach { it.onReportDisabled(reportId) }
                                }
                            }
                        }
                    }
                    
                    reportId in retryInterests -> {
                        // A pending retry has no enabled block on the server, so only its count is
                        // dropped.
                        retryInterests.remove(reportId, interests.count(reportId))
                    }
                }
            }
        }
    }
    
    /**
     * Retry failed subscriptions.
     * Called periodically from retryJob.
     */
    private fun processRetryInterests() {
        synchronized(this) {
            // Snapshot, then clear. Ids whose enable fails again inside registerInterests are
            // re-added to the now-empty set, not to the copy being iterated.
            val reportIds = HashMultiset.create(retryInterests)
            retryInterests.clear()
            reportIds.elementSet().forEach { reportId ->
                val count = reportIds.count(reportId)
                // Recorded to tell afterwards whether registerInterests changed the active count
                // before throwing.
                val registeredBefore = reportInterests.count(reportId)
                try {
                    registerInterests(HashMultiset.create<ReportId>().apply { add(reportId, count) })
                } catch (e: Exception) {
                    logger.warn("Failed to retry reportId=${reportId.reportId}", e)
                    // Re-queued only when the exception left reportInterests unchanged. If the
                    // count rose first, for instance because a listener threw in onReportEnabled,
                    // the report is already active and is not retried. Example: retry holds B×2,
                    // B's block is not found, registerInterests throws, B's active count stays 0,
                    // and B×2 returns to retryInterests.
                    if (reportInterests.count(reportId) == registeredBefore) {
                        retryInterests.add(reportId, count)
                    }
                }
            }
        }
    }
    
    /**
     * Load persisted EntryId for a report.
     */
    private fun queryReportEntryId(reportId: ReportId): EntryId? {
        logger.debug("Querying EntryId for reportId=$reportId")
        
        // The file maps each report id to its last EntryId. A missing file, a parse failure or an
        // absent key all give null.
        val path = device.context.getDeviceFolderPath().resolve("ReportEntryIds.json")
        
        return if (Files.exists(path)) {
            try {
                val entryIds = ReportEntryIds.GSON.fromJson(path.readText(), ReportEntryIds::class.java)
                entryIds.entryIds[reportId]
            } catch (e: Throwable) {
                logger.warn("Failed to read reportEntryIds from $path", e)
                null
            }
        } else {
            null
        }
    }
    
    /**
     * Persist EntryId for a report.
     */
    internal fun persistReportEntryId(reportId: ReportId, reportEntryId: EntryId) {
        logger.debug("Persisting reportId=$reportId reportEntryId=$reportEntryId")
        
        // The whole file is read, updated and rewritten on every call. An unreadable file is
        // logged and replaced by one holding only the new entry.
        val deviceFolderPath = device.context.getDeviceFolderPath()
        if (!Files.exists(deviceFolderPath)) {
            Files.createDirectories(device.context.getDeviceFolderPath())
        }
        
        val reportEntryIdPath = device.context.getDeviceFolderPath().resolve("ReportEntryIds.json")
        val reportEntryIds = if (Files.exists(reportEntryIdPath)) {
            try {
                ReportEntryIds.GSON.fromJson(reportEntryIdPath.readText(), ReportEntryIds::class.java)
            } catch (e: Throwable) {
                logger.warn("Failed to read reportEntryIds from $reportEntryIdPath", e)
                ReportEntryIds(emptyMap())
            }
        } else {
            ReportEntryIds(emptyMap())
        }
        // Map plus replaces an existing key and keeps every other report's id; for example, {A: x}
        // plus (A to y) gives {A: y}.
        val newReportEntryIds = reportEntryIds.copy(entryIds = reportEntryIds.entryIds + (reportId to reportEntryId))
        val json = ReportEntryIds.GSON.toJson(newReportEntryIds)
        
        // writeText overwrites the file with the pretty-printed JSON.
        reportEntryIdPath.writeText(json)
    }
    
    /**
     * Sets the EntryID on the local block object from its string form and writes it to the server.
     * The id is cached only when the server accepts it, so a rejected id is not treated as
     * current.
     */
    private fun syncReportEntryId(reportControlBlockBuffered: ReportControlBuffered, reportId: ReportId, reportEntryId: EntryId) {
        logger.debug("Syncing reportEntryId=$reportEntryId to reportId=$reportId")
        
        reportControlBlockBuffered.SetEntryIDFromString(reportEntryId.entryId)
        
        val result = reportControlBlockBuffered.WriteEntryIDToServer()
        if (result == Success) {
            reportEntryIds[reportId] = reportEntryId
        } else {
            logger.warn("Failed to sync reportEntryId=$reportEntryId to reportId=$reportId: $result")
        }
    }
    
    /**
     * Watches connection status to re-check reports after a reconnect. The coroutine block it
     * launches receives both this manager and this listener.
     */
    internal inner class ConnectionStatusListener : Iec61850Device.ClientEventBus.ClientEventListener, Lifecycle {
        
        /**
         * compareAndSet flips this atomically, so if two ServerUP events race, only one of them
         * counts as the first.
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
                // The first connect is skipped; only reconnects re-check the reports.
                if (!initialConnect.compareAndSet(false, true)) {
                    // Runs on Dispatchers.Default under supervisor, so this callback thread is not
                    // blocked and shutdown cancels a pending check.
                    coroutineScope.launch(
                        block = RequestReportsWhenModelReady(this@ReportManager, this)
                    )
                }
            }
        }
        
        /**
         * A report survives a reconnect only if its block is found, reads back successfully, is
         * still enabled and accepts a GI. Any other outcome moves its whole interest count into
         * retryInterests for the retry loop to re-register.
         */
        internal fun doGIOrMoveToRetry(reportId: ReportId) {
            val reportControlBlock = device.client.Model().FindReportControlBlock(reportId.reportId)
            if (reportControlBlock != null) {
                val result = device.client.ReadNodeBlocking(reportControlBlock)
                if (result == Success && reportControlBlock.IsEnabled()) {
                    logger.debug("reportId=${reportId.reportId} owner=${reportControlBlock.GetOwnerAsString()}")
                    
                    val doGIResult = device.client.DoGI(reportControlBlock)
                    if (doGIResult != Success) {
                        moveToRetryInterests(reportId)
                        logger.debug("Post-reconnect GI for reportId=${reportId.reportId} failed: $doGIResult")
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
            // Both lines read reportInterests.count, so the add must come first. Example: A×3
            // active becomes A×3 pending and A×0 active, and the next retry re-registers it with
            // the same count.
            retryInterests.add(reportId, reportInterests.count(reportId))
            reportInterests.remove(reportId, reportInterests.count(reportId))
        }
    }
    
    private inner class PointChangeEventListener : Iec61850Device.ClientEventBus.ClientEventListener, Lifecycle {
        
        /**
         * Holds the points of the report being assembled between the start and end callbacks. It
         * is guarded by its own lock, which the copy in onEndClientPointChange also takes.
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
                
                // A new report discards anything left over from an earlier report that never
                // reached its end callback.
                pointChangeBuffer.clear()
            }
        }
        
        override fun onClientPointChange(pci: ClientPointChangeInfo) {
            if (pci.IsReport()) {
                if (logger.isTraceEnabled) {
                    logger.trace("onClientPointChange reportId=${pci.GetReportID()} entryId=${pci.GetReportEntryIDAsString()} address=${pci.GetPointMetaData()?.address} value=${pci.GetPointValue()?.GetValueAsString()}")
                }
                
                // A point whose value cannot be converted is logged and dropped, and the rest of
                // the report is still delivered.
                try {
                    val pointChange = PointChange(
                        value = pci.GetPointValue().toVariant(),
                        metaData = pci.GetPointMetaData(),
                        reason = null
                    )
                    pointChangeBuffer.add(pointChange)
                } catch (e: Throwable) {
                    logger.error("Error adding PointChange, address=${pci.GetPointMetaData()?.address}", e)
                }
            }
        }
        
        override fun onEndClientPointChange(pci: ClientPointChangeInfo) {
            if (pci.IsReport()) {
                if (logger.isTraceEnabled) {
                    logger.trace("onEndClientPointChange reportId=${pci.GetReportID()} entryId=${pci.GetReportEntryIDAsString()}")
                }
                
                // The report timestamp is passed on only when the advanced setting is on;
                // otherwise listeners get null.
                val reportTimestamp = if (device.config.advanced.useReportTimestamp) pci.GetReportTimeStamp() else null
                val reportId = ReportId(pci.GetReportID())
                // Copied under the list's lock, so listeners receive a stable list that the clear
                // below cannot empty.
                val pointChanges = synchronized(pointChangeBuffer) {
                    ArrayList(pointChangeBuffer)
                }
                
                // Each listener is isolated, so one that throws does not stop delivery to the
                // others or the EntryId persistence that follows.
                reportListeners.forEach {
                    try {
                        it.onReportReceived(reportId, reportTimestamp, pointChanges)
                    } catch (e: Throwable) {
                        logger.error("Error calling ReportListener::onReportReceived, reportId=${reportId.reportId}", e)
                    }
                }
                
                // Only buffered reports persist EntryIds, and only when the id differs from the
                // cached one, so a repeated id does not rewrite the file.
                if (pci.GetReportControl() is ReportControlBuffered) {
                    // A report without an EntryID string gives null here and is not persisted.
                    val reportEntryId = pci.GetReportEntryIDAsString()?.let { EntryId(it) }
                    val lastReportEntryId = reportEntryIds[reportId]
                    
                    if (reportEntryId != null && reportEntryId != lastReportEntryId) {
                        reportEntryIds[reportId] = reportEntryId
                        
                        try {
                            persistReportEntryId(reportId, reportEntryId)
                        } catch (e: Throwable) {
                            logger.warn("Failed to persist entryId=$reportEntryId for reportId=$reportId", e)
                        }
                    }
                }
                
                // Cleared after delivery so the buffer does not keep holding the last report's
                // points.
                pointChangeBuffer.clear()
            }
        }
    }
    
    /**
     * Tracks the license trial state through LicenseManager's shared listener list.
     */
    private inner class TrialStateListener : LicenseManager.TrialStateListener, Lifecycle {
        
        override fun startup() {
            LicenseManager.listeners.add(this)
        }
        
        override fun shutdown() {
            LicenseManager.listeners.remove(this)
        }
        
        override fun onTrialExpired() {
        }
        
        override fun onTrialReset() {
            // Reissue GI for every report of interest.
            synchronized(this@ReportManager) {
                // Only active interests get a GI; ids waiting in retryInterests are left to the
                // retry loop, and DoGI results are ignored.
                reportInterests.elementSet().forEach { reportId ->
                    val reportIdStr = reportId.reportId
                    val reportControlBlock = device.client.Model().FindReportControlBlock(reportIdStr)
                    if (reportControlBlock != null) {
                        device.client.DoGI(reportControlBlock)
                    }
                }
            }
        }
    }
    
    /**
     * Every method has an empty default, so implementers override only what they need. Enabled,
     * disabled and unavailable events are called while the manager's lock is held, and
     * onReportReceived is called from the end-of-report callback.
     */
    interface ReportListener {
        
        fun onReportEnabled(reportId: ReportId) {}
        
        fun onReportDisabled(reportId: ReportId) {}
        
        fun onReportUnavailable(reportId: ReportId, error: ClientMMSErrorCode) {}
        
        fun onReportReceived(reportId: ReportId, reportTimestamp: DateTime?, pointChanges: List<PointChange>) {}
    }
    
    /**
     * Equality and hashing come from the wrapped string, which the multisets and maps keyed by it
     * rely on.
     */
    @JvmInline
    value class ReportId(
        val reportId: String
    )
    
    @JvmInline
    value class EntryId(
        val entryId: String
    )
    
    /**
     * Persisted form of the EntryId map. The adapter stores it as one flat JSON object, for
     * example {"A": "x"} for ReportId A and EntryId x.
     */
    data class ReportEntryIds(
        val entryIds: Map<ReportId, EntryId>
    ) {
        companion object {
            internal val GSON: Gson = GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(ReportEntryIds::class.java, object : JsonDeserializer<ReportEntryIds>, JsonSerializer<ReportEntryIds> {
                    
                    // Expects a JSON object whose values are all primitives. A non-object root or
                    // a nested value throws, and both callers catch and log that.
                    override fun deserialize(
                        element: JsonElement,
                        type: Type,
                        ctx: JsonDeserializationContext
                    ): ReportEntryIds {
                        val entryIds: MutableMap<ReportId, EntryId> = mutableMapOf()
                        val reportIds = element.asJsonObject
                        
                        reportIds.entrySet().forEach { (reportId, entryId) ->
                            entryIds[ReportId(reportId)] = EntryId(entryId.asString)
                        }
                        
                        return ReportEntryIds(entryIds)
                    }
                    
                    override fun serialize(
                        rei: ReportEntryIds,
                        type: Type,
                        ctx: JsonSerializationContext?
                    ): JsonElement {
                        // Each ReportId string becomes a property name, so two ids with the same
                        // string would collide, but the map's keys are already unique by that
                        // string.
                        val obj = JsonObject()
                        
                        rei.entryIds.forEach { (reportId, entryId) ->
                            obj.addProperty(reportId.reportId, entryId.entryId)
                        }
                        
                        return obj
                    }
                })
                .create()
        }
    }
    
    @JvmInline
    value class PointAddress(
        val pointAddress: String
    )
    
    /**
     * One point from a report: the converted value, its attribute metadata, and a reason that
     * onClientPointChange always sets to null.
     */
    data class PointChange(
        val value: Variant,
        val metaData: DataAttribute,
        val reason: ClientPointChangeInfo.PointChangeReason?
    ) {
        /**
         * Computed on first access. metaData must also be a Node, otherwise the cast throws
         * ClassCastException.
         */
        val address: PointAddress by lazy {
            PointAddress((metaData as Node).address)
        }
    }
    
    companion object {
        /**
         * Delay between retry passes in retryJob, also the wait before the first pass.
         */
        private const val RETRY_INTERVAL_MS = 15_000L
    }
}
