/*
 * Runs an Omron FINS device inside the gateway's OPC UA server: subclasses supply the client,
 * request executor and optimizers, and this class builds and tears down the address spaces around
 * them. Startup and shutdown go through a lifecycle manager that calls onStartup and onShutdown.
 * Startup starts the executor, creates five address spaces, turns the tags.csv file in the device
 * folder into nodes, and connects the client only when the gateway's redundancy level is Active. A
 * listener follows later redundancy changes, and each started device is listed by name in a shared
 * map until shutdown removes it.
 */
package com.garvozo.ignition.drivers.omron.fins

import com.google.common.collect.Maps
import com.garvozo.ignition.drivers.omron.OmronModuleHook
import com.garvozo.ignition.drivers.omron.fins.diagnostics.FinsDiagnosticsAddressSpace
import com.garvozo.ignition.drivers.omron.fins.opcua.FinsDeviceAddressSpace
import com.garvozo.ignition.drivers.omron.fins.opcua.FinsLocalAddressSpace
import com.garvozo.ignition.drivers.omron.fins.requests.ReadOptimizer
import com.garvozo.ignition.drivers.omron.fins.requests.WriteOptimizer
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagCsvParser
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsAddressSpace
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener
import com.garvozo.omron.fins.client.FinsClient

import java.util.Optional
import java.util.concurrent.ConcurrentMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class FinsDevice(
    val context: DeviceContext
) : AddressSpaceComposite(context.server), Device {

    internal val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Because this is a SupervisorJob, a failing child coroutine does not cancel its siblings or
     * the scope. Shutdown cancels and joins it.
     */
    private val supervisor = SupervisorJob()

    internal val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    /**
     * The manager's startup runs onStartup and its shutdown runs onShutdown, so the public startup
     * and shutdown only pass through it.
     */
    private val lifecycleManager = LifecycleManager().apply {
        addStartupTask { onStartup() }
        addShutdownTask { onShutdown() }
    }

    abstract val client: FinsClient

    abstract val requestExecutor: RequestExecutor

    internal abstract val readOptimizer: ReadOptimizer

    internal abstract val writeOptimizer: WriteOptimizer

    private lateinit var deviceAddressSpace: FinsDeviceAddressSpace

    private lateinit var localAddressSpace: FinsLocalAddressSpace

    private lateinit var finsDiagnosticsAddressSpace: FinsDiagnosticsAddressSpace

    private lateinit var counterDiagnosticsAddressSpace: CounterDiagnosticsAddressSpace

    private lateinit var samplingDiagnosticsAddressSpace: SamplingDiagnosticsAddressSpace

    private lateinit var redundancyStateListener: RedundancyStateListener

    /**
     * Reading this before onStartup has set the counter address space throws
     * UninitializedPropertyAccessException, because the field is lateinit. The same holds for the
     * sampling bus below.
     */
    internal val counterDiagnosticsBus: CounterDiagnosticsBus
        get() = counterDiagnosticsAddressSpace.diagnosticsBus

    internal val samplingDiagnosticsBus: SamplingDiagnosticsBus
        get() = samplingDiagnosticsAddressSpace.diagnosticsBus

    override fun startup() {
        lifecycleManager.startup()
    }

    override fun shutdown() {
        lifecycleManager.shutdown()
    }

    private fun onStartup() {
        // The executor is started first and waits until it is running, because later steps and the
        // connection may send requests through it.
        requestExecutor.startupBlocking()

        deviceAddressSpace = FinsDeviceAddressSpace(server, this).apply { startup() }
        localAddressSpace = FinsLocalAddressSpace(server, this).apply { startup() }

        finsDiagnosticsAddressSpace = FinsDiagnosticsAddressSpace(server, this).apply { startup() }
        counterDiagnosticsAddressSpace =
            CounterDiagnosticsAddressSpace(server, this, context).apply { startup() }
        samplingDiagnosticsAddressSpace =
            SamplingDiagnosticsAddressSpace(server, this, context).apply { startup() }

        // The tag file is loaded after the address spaces start, because it builds folder nodes in
        // the local space and tag nodes in the device space.
        loadTagsFile()

        // Data items that already exist for this device name are handed over after all nodes
        // exist, so items created before this startup are also served.
        onDataItemsCreated(context.subscriptionModel.getDataItems(context.name))

        val activityLevel = context.gatewayContext.redundancyManager.currentState.activityLevel

        // The listener starts with the current level, so it can react to later changes relative to
        // it.
        redundancyStateListener = FinsDeviceActivityFilter(this, activityLevel)
            .also { l ->
                context.gatewayContext.redundancyManager.addRedundancyStateListener(l)
            }

        if (activityLevel == ActivityLevel.Active) {
            // The connection is launched in the device scope, so startup returns without waiting
            // for it.
            coroutineScope.launch(block = ConnectOnStartup(this))
        }

        // A second device with the same name replaces the first one in the map.
        INSTANCES[getName()] = this
    }

    /**
     * runBlocking is needed because cancelAndJoin suspends. The steps run in the reverse of
     * startup: requests stop, the client disconnects and the listener is removed before the
     * address spaces shut down.
     */
    private fun onShutdown(): FinsDevice? = runBlocking {
        requestExecutor.shutdown()

        client.disconnect()

        context.gatewayContext.redundancyManager.removeRedundancyStateListener(redundancyStateListener)

        deviceAddressSpace.shutdown()
        localAddressSpace.shutdown()

        finsDiagnosticsAddressSpace.shutdown()
        counterDiagnosticsAddressSpace.shutdown()
        samplingDiagnosticsAddressSpace.shutdown()

        // mark every data item with an uncertain quality code
        context.subscriptionModel.getDataItems(context.name).forEach { item ->
            item.setQuality(StatusCode(0x40900000L))
        }

        // This waits for every coroutine launched in the scope, including a connection still in
        // progress, to finish cancelling.
        supervisor.cancelAndJoin()

        INSTANCES.remove(getName())
    }

    fun getName(): String {
        return context.name
    }

    fun getTypeId(): String {
        // Every subclass reports the FINS TCP extension point's type id.
        return OmronModuleHook.FinsTcpDeviceExtensionPoint.typeId()
    }

    override fun getStatus(): String {
        return client.status
    }

    fun getSamplingMetrics(): Optional<SamplingMetrics> {
        // This only works after onStartup, because the sampling address space is lateinit.
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics())
    }

    private fun loadTagsFile() {
        val file = context.deviceFolderPath.toFile()
        // The device folder is created if it is missing, so a device with no tag file still has
        // its folder.
        file.mkdirs()
        val dataDir = file

        val tagFilePath = dataDir.toPath().resolve("tags.csv").toFile()

        // A missing file or a parse failure gives an empty list; a parse failure is also logged,
        // so startup goes on with no tags.
        val tags = if (tagFilePath.exists() && tagFilePath.isFile) {
            runCatching {
                TagCsvParser.parse(tagFilePath)
            }.getOrElse { e ->
                logger.warn("failed to parse tag file: $tagFilePath", e)

                listOf()
            }
        } else {
            listOf()
        }

        tags.forEach { tag ->
            LoggerFactory.getLogger(javaClass).debug("${tag.path} @ ${tag.address} (${tag.description})")

            // For example, "Line/Motor1/Speed" splits into [Line, Motor1, Speed]. The whole list
            // goes to buildTagPathFolderNodes, and the tag node is named "Speed" under the folder
            // it returns.
            val pathComponents = tag.path.split("/")

            if (pathComponents.isNotEmpty()) {
                val lastFolderNodeInPath = localAddressSpace.buildTagPathFolderNodes(pathComponents)

                deviceAddressSpace.buildTagNode(
                    lastFolderNodeInPath,
                    pathComponents.last(),
                    tag.address,
                    tag.description,
                )
            }
        }
    }

    companion object {
        /**
         * This map is shared by all devices and keyed by device name; onStartup adds each device
         * and onShutdown removes it.
         */
        internal val INSTANCES: ConcurrentMap<String, FinsDevice> = Maps.newConcurrentMap()
    }
}
