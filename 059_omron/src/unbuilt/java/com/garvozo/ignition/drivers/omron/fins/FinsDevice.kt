/*
 * Ties an Omron FINS device into the OPC UA server by routing startup() and shutdown() through a
 * LifecycleManager to onStartup and onShutdown. Startup runs the request executor first, then
 * builds five address spaces, then adds nodes from an optional tags.csv in the device folder.
 * After that it hands existing data items to onDataItemsCreated and launches a connect coroutine
 * only when the gateway is Active. The lateinit address-space fields are set only in onStartup, so
 * the diagnostics getters need startup to have run. Started devices are listed by name in the
 * shared INSTANCES map.
 */
package com.garvozo.ignition.drivers.omron.fins

import com.google.common.collect.Maps
import com.garvozo.ignition.drivers.omron.fins.diagnostics.FinsDiagnosticsAddressSpace
import com.garvozo.ignition.drivers.omron.fins.opcua.FinsDeviceAddressSpace
import com.garvozo.ignition.drivers.omron.fins.opcua.FinsLocalAddressSpace
import com.garvozo.ignition.drivers.omron.fins.requests.ReadOptimizer
import com.garvozo.ignition.drivers.omron.fins.requests.WriteOptimizer
import com.garvozo.ignition.drivers.omron.fins.util.tags.Tag
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagCsvParser
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsAddressSpace
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener
import com.garvozo.omron.fins.client.FinsClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.util.Optional
import java.util.concurrent.ConcurrentMap

/**
 * Subclasses supply the client, executor and optimizers; they are read only inside the lifecycle
 * tasks, not in this constructor.
 */
abstract class FinsDevice(val context: DeviceContext) : AddressSpaceComposite(context.server), Device {

    internal val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings. onShutdown
     * cancels and joins it, so every coroutine launched on coroutineScope ends before the device
     * leaves INSTANCES.
     */
    private val supervisor = SupervisorJob()

    protected val coroutineScope: CoroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

    private val lifecycleManager: LifecycleManager = LifecycleManager()

    abstract val client: FinsClient

    abstract val requestExecutor: RequestExecutor

    abstract val readOptimizer: ReadOptimizer

    abstract val writeOptimizer: WriteOptimizer

    private lateinit var deviceAddressSpace: FinsDeviceAddressSpace
    private lateinit var localAddressSpace: FinsLocalAddressSpace
    private lateinit var finsDiagnosticsAddressSpace: FinsDiagnosticsAddressSpace

    private lateinit var counterDiagnosticsAddressSpace: CounterDiagnosticsAddressSpace
    private lateinit var samplingDiagnosticsAddressSpace: SamplingDiagnosticsAddressSpace

    private lateinit var redundancyStateListener: RedundancyStateListener

    init {
        lifecycleManager.addStartupTask { onStartup() }
        lifecycleManager.addShutdownTask { onShutdown() }
    }

    override fun startup() = lifecycleManager.startup()

    override fun shutdown() = lifecycleManager.shutdown()

    private fun onStartup() {
        // The executor is started, and waited for, before any address space exists.
        requestExecutor.startupBlocking()

        // Build the address space.
        deviceAddressSpace = FinsDeviceAddressSpace(server, this).also(FinsDeviceAddressSpace::startup)
        localAddressSpace = FinsLocalAddressSpace(server, this).also(FinsLocalAddressSpace::startup)
        finsDiagnosticsAddressSpace = FinsDiagnosticsAddressSpace(server, this).also(FinsDiagnosticsAddressSpace::startup)
        counterDiagnosticsAddressSpace = CounterDiagnosticsAddressSpace(server, this, context).also(CounterDiagnosticsAddressSpace::startup)
        samplingDiagnosticsAddressSpace = SamplingDiagnosticsAddressSpace(server, this, context).also(SamplingDiagnosticsAddressSpace::startup)

        // This must follow the address-space startups, since loadTagsFile builds folder nodes in
        // localAddressSpace and tag nodes in deviceAddressSpace.
        loadTagsFile()

        // initial subscriptions
        onDataItemsCreated(context.subscriptionModel.getDataItems(context.name))

        // Register redundancy state listener
        val activityLevel = context.gatewayContext.redundancyManager.currentState.activityLevel
        // The listener is seeded with the same activity level that decides below whether to
        // connect now.
        redundancyStateListener = FinsDeviceActivityFilter(activityLevel, this)
        context.gatewayContext.redundancyManager.addRedundancyStateListener(redundancyStateListener)

        // start polling if active
        if (activityLevel == ActivityLevel.Active) {
            // A non-Active gateway launches nothing here.
            coroutineScope.launch(block = ConnectOnStartup(this))
        }

        // Registration comes last, so a startup that throws partway leaves the device out of
        // INSTANCES.
        INSTANCES[name] = this
    }

    /**
     * runBlocking lets the suspending cancelAndJoin run from this plain shutdown task. It blocks
     * the calling thread until the scope's coroutines have finished.
     */
    private fun onShutdown() = runBlocking {
        // Requests stop and the client disconnects before the address spaces and listener are torn
        // down.
        requestExecutor.shutdown()
        client.disconnect()

        // Unregister the redundancy listener
        context.gatewayContext.redundancyManager.removeRedundancyStateListener(redundancyStateListener)

        // Shut down the address spaces
        deviceAddressSpace.shutdown()
        localAddressSpace.shutdown()
        finsDiagnosticsAddressSpace.shutdown()
        counterDiagnosticsAddressSpace.shutdown()
        samplingDiagnosticsAddressSpace.shutdown()

        context.subscriptionModel.getDataItems(context.name).forEach {
            // Each data item still listed under this device name gets this fixed status code once
            // the address spaces are down.
            it.setQuality(StatusCode(1083179008L))
        }

        supervisor.cancelAndJoin()

        INSTANCES.remove(name)
    }

    override fun getName(): String = context.name
    override fun getTypeId(): String = FinsTcpDeviceType.typeId
    override fun getStatus(): String = client.status

    /**
     * These getters read lateinit fields and throw UninitializedPropertyAccessException if used
     * before onStartup has created the address spaces.
     */
    internal val counterDiagnosticsBus: CounterDiagnosticsBus get() = counterDiagnosticsAddressSpace.diagnosticsBus
    internal val samplingDiagnosticsBus: SamplingDiagnosticsBus get() = samplingDiagnosticsAddressSpace.diagnosticsBus

    override fun getSamplingMetrics(): Optional<SamplingMetrics> =
        Optional.of(samplingDiagnosticsAddressSpace.samplingMetrics)

    private fun loadTagsFile() {
        // mkdirs creates the device folder if it is missing; its result is ignored, so an existing
        // folder is fine.
        val dataDir = context.deviceFolderPath.toFile().apply(File::mkdirs)
        val tagFile = dataDir.toPath().resolve("tags.csv").toFile()

        // A missing tags.csv, or a directory with that name, yields no tags rather than an error.
        val tags: List<Tag> = if (tagFile.exists() && tagFile.isFile) {
            try {
                TagCsvParser.parse(tagFile)
            } catch (t: Throwable) {
                // An unreadable tag file results in no tags being built.
                logger.warn("failed to parse tag file: $tagFile", t)
                emptyList()
            }
        } else {
            listOf()
        }

        tags.forEach { tag ->
            LoggerFactory.getLogger(this::class.java).debug("${tag.path} @ ${tag.address} (${tag.description})")

            // For example, "Line1/Motor/Speed" splits into three parts. The whole list goes to
            // buildTagPathFolderNodes, and the last part, "Speed", names the tag node under the
            // folder it returns.
            val tagPathComponents = tag.path.split("/")

            if (tagPathComponents.isNotEmpty()) {
                // Build the tag path folder nodes.
                val lastFolderNodeInPath = localAddressSpace.buildTagPathFolderNodes(tagPathComponents)

                // Add the data point nodes.
                deviceAddressSpace.buildTagNode(
                    lastFolderNodeInPath,
                    tagPathComponents.last(),
                    tag.address,
                    tag.description
                )
            }
        }
    }

    companion object {
        /**
         * A concurrent map keyed by device name. Starting a second device with the same name
         * replaces the first entry, and shutdown removes whatever entry has its name.
         */
        internal val INSTANCES: ConcurrentMap<String, FinsDevice> = Maps.newConcurrentMap()
    }
}
